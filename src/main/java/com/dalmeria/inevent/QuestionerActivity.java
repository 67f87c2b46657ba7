package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.QuestionerAttendeeAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.adapter.QuestionerStaffAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuestionerActivity shows the questions of the current lecture. Staff approve or ignore them;
 * attendees see the approved ones and ask their own.
 */
public class QuestionerActivity extends ToolbarActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	public Event currentEvent = null;
	public Person currentUser = null;
	public Lecture currentLecture = null;
	public Tracking tracking;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private QuestionerBaseAdapter adapter;
	private EditText fieldMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);
		setContentView(R.layout.activity_tool_list);

		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentUser = globalContents.getAuthenticatedUser();
		currentLecture = globalContents.getCurrentLecture();
		// The tools are offered only to signed-in users from an open lecture.
		if (currentLecture == null || currentUser == null) finish();
		else {
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/activity/questions", currentLecture.getActivityID(), new Date().getTime()));

			getSupportActionBar().setTitle(R.string.label_questions);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
			((TextView) findViewById(R.id.textEmptyText)).setText(R.string.noQuestions);
			fieldMessage = (EditText) findViewById(R.id.fieldMessage);
			fieldMessage.setHint(R.string.hintQuestion);

			// Staff moderate the questions and ask none.
			if (currentUser.isStaff(this)) {
				adapter = new QuestionerStaffAdapter(this, mPullToRefreshLayout);
				findViewById(R.id.layoutSend).setVisibility(View.GONE);
			} else
				adapter = new QuestionerAttendeeAdapter(this);
			((ListView) findViewById(R.id.list)).setAdapter(adapter);

			findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SendQuestion(fieldMessage.getText().toString().trim());
				}
			});

			new LoadQuestions();
		}
	}

	@Override
	public void onRefresh() {
		new LoadQuestions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracking.dispatch();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class LoadQuestions implements Delegate {
		private DefAPI api;

		public LoadQuestions() {
			api = new DefAPI(this);
			mPullToRefreshLayout.setRefreshing(true);
			Question.find(currentUser.getTokenID(), currentLecture.getActivityID(), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			mPullToRefreshLayout.setRefreshing(false);
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						JSONArray data = result.getJSONArray("data");
						List<Question> questions = new ArrayList<Question>();
						for (int i = 0; i < data.length(); i++)
							questions.add(new Question(data.getJSONObject(i)));
						adapter.setDataSet(questions);
						((ListView) findViewById(R.id.list)).setEmptyView(findViewById(R.id.textEmptyText));
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, QuestionerActivity.this);
					}
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, QuestionerActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, QuestionerActivity.this);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return QuestionerActivity.this;
		}
	}

	class SendQuestion implements Delegate {

		public SendQuestion(String text) {
			Question.ask(currentUser.getTokenID(), currentLecture.getActivityID(), text, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					// The question shows once staff approve it.
					fieldMessage.setText("");
					GlobalContents.dismissKeyboard(QuestionerActivity.this);
					ToastHelper.make(R.string.toastQuestionSent, QuestionerActivity.this);
					break;
				case 409:
					ToastHelper.make(R.string.toastEmptyFields, QuestionerActivity.this);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, QuestionerActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, QuestionerActivity.this);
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
			return QuestionerActivity.this;
		}
	}
}
