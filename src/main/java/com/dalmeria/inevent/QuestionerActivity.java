package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.dalmeria.inevent.adapter.QuestionerAttendeeAdapter;
import com.dalmeria.inevent.adapter.QuestionerBaseAdapter;
import com.dalmeria.inevent.adapter.QuestionerStaffAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuestionerActivity shows the questions of the current lecture. Staff approve or ignore them;
 * attendees see the approved ones and ask their own.
 */
public class QuestionerActivity extends LectureToolActivity {
	private QuestionerBaseAdapter adapter;

	@Override
	protected void onCreateTool() {
		openTool("screen/activity/questions", R.string.label_questions, R.string.noQuestions);
		setUpSendRow(R.string.hintQuestion);

		// Staff moderate the questions and ask none.
		if (currentUser.isStaff(this)) {
			adapter = new QuestionerStaffAdapter(this, mPullToRefreshLayout);
			findViewById(R.id.layoutSend).setVisibility(View.GONE);
		} else
			adapter = new QuestionerAttendeeAdapter(this);
		listView.setAdapter(adapter);

		new LoadQuestions();
	}

	@Override
	protected void send(String text) {
		new SendQuestion(text);
	}

	@Override
	public void onRefresh() {
		new LoadQuestions();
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
						listView.setEmptyView(findViewById(R.id.textEmptyText));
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
