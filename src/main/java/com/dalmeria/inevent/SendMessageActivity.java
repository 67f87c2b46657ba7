package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Staff write a message: extra "TARGET" 0 (Constants.MESSAGE_EVENT) sends it to the current event,
 * 1 (Constants.MESSAGE_ACTIVITY) to the attendees of the activity in extra "LECTURE". Answers 103
 * once it is sent.
 */
public class SendMessageActivity extends ToolbarActivity {

	private int target;
	private int activityID;
	private Event currentEvent;
	private Person user;
	private EditText messageText;
	private Button buttonSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_message);
		getSupportActionBar().setTitle(R.string.SendMessage);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		user = globalContents.getAuthenticatedUser();
		target = getIntent().getIntExtra("TARGET", Constants.MESSAGE_EVENT);
		activityID = getIntent().getIntExtra("LECTURE", -1);

		((TextView) findViewById(R.id.textTarget)).setText(target == Constants.MESSAGE_ACTIVITY
				? R.string.sendMessageToActivity : R.string.sendMessageToEvent);
		messageText = (EditText) findViewById(R.id.messageText);
		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SendMessage(messageText.getText().toString());
			}
		});
	}

	/**
	 * Closes with the transition it was opened with.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(
				R.animator.schedule_selector_transition,
				R.animator.schedule_selector_transition_back);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class SendMessage implements Delegate {
		private DefAPI api;

		public SendMessage(String message) {
			api = new DefAPI(this);
			buttonSend.setEnabled(false);
			if (target == Constants.MESSAGE_ACTIVITY)
				Lecture.sendMessage(user.getTokenID(), activityID, message, api);
			else
				currentEvent.sendMessage(user.getTokenID(), message, api);
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return SendMessageActivity.this;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
				JSONObject result, String route) {
			buttonSend.setEnabled(true);
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);
					setResult(Codes.FOR_SEND_MESSAGE_OK);
					onBackPressed();
					break;
				case 401:
					ToastHelper.make(R.string.toastPleaseSignInAgain, SendMessageActivity.this);
					break;
				case 409:
					ToastHelper.make(R.string.toastEmptyFields, SendMessageActivity.this);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}
	}
}
