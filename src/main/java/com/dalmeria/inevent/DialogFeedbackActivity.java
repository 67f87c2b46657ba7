package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RatingBar;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * DialogFeedbackActivity rates the event given by "eventID" or the activity given by "activityID"
 * (from the event or lecture screen, or the feedback notification). Both are read from the local
 * database, so it also works when the app starts from the notification.
 */
public class DialogFeedbackActivity extends ActionBarActivity {
	private Person currentUser = null;
	private Event event = null;
	private Lecture lecture = null;
	// The rate sent when the bar is not touched.
	private int rate = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_feedback);

		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		currentUser = globalContents.getAuthenticatedUser();
		int eventID = getIntent().getIntExtra("eventID", -1);
		int activityID = getIntent().getIntExtra("activityID", -1);
		// The current event or lecture when it is the one asked for, else the stored one.
		event = globalContents.getCurrentEvent();
		lecture = globalContents.getCurrentLecture();
		if (event != null && event.getEventID() != eventID) event = null;
		if (lecture != null && (eventID != -1 || lecture.getActivityID() != activityID)) lecture = null;
		DatabaseHelper dh = ContentHelper.getDbHelper(this);
		try {
			if (eventID != -1 && event == null)
				event = dh.getEventDao().queryForId(eventID);
			else if (activityID != -1 && eventID == -1 && lecture == null)
				lecture = dh.getLectureDao().queryForId(activityID);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (currentUser == null || (event == null && lecture == null)) finish();
		else {
			setTitle(event != null ? event.getName() : lecture.getName());

			RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
			ratingBar.setRating(rate);
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					rate = (int) rating;
				}
			});

			findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SendFeedback();
				}
			});
			findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	class SendFeedback implements Delegate {

		public SendFeedback() {
			DefAPI api = new DefAPI(this);
			if (event != null)
				event.feedback(currentUser.getTokenID(), String.valueOf(rate), api);
			else
				lecture.feedback(currentUser.getTokenID(), String.valueOf(rate), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					ToastHelper.make(R.string.toastThanksFeedback, DialogFeedbackActivity.this);
					finish();
					break;
				case 409:
					ToastHelper.make(R.string.toastEmptyFields, DialogFeedbackActivity.this);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, DialogFeedbackActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, DialogFeedbackActivity.this);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return DialogFeedbackActivity.this;
		}
	}
}
