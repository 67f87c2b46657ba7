package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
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
 * DialogQuizActivity shows the quiz given by "quizID" (from QuizActivity or the quiz notification)
 * with its options, and sends the option picked.
 */
public class DialogQuizActivity extends ActionBarActivity {
	private Person currentUser = null;
	private int quizID;
	private TextView textQuiz;
	private ListView listOptions;
	private List<Integer> optionIDs = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_quiz);

		currentUser = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
		if (currentUser == null) finish();
		else {
			textQuiz = (TextView) findViewById(R.id.textQuiz);
			listOptions = (ListView) findViewById(R.id.listOptions);

			findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = listOptions.getCheckedItemPosition();
					if (position != ListView.INVALID_POSITION)
						new AnswerQuiz(optionIDs.get(position));
				}
			});

			openQuiz(getIntent());
		}
	}

	/**
	 * The quiz notification reaches an open dialog here (SINGLE_TOP).
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (currentUser != null) openQuiz(intent);
	}

	private void openQuiz(Intent intent) {
		quizID = intent.getIntExtra("quizID", -1);
		new LoadQuiz();
	}

	class LoadQuiz implements Delegate {

		public LoadQuiz() {
			Quiz.get(currentUser.getTokenID(), quizID, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						JSONObject quiz = result.getJSONArray("data").getJSONObject(0);
						JSONArray options = quiz.getJSONArray("options");
						List<String> texts = new ArrayList<String>();
						optionIDs.clear();
						for (int i = 0; i < options.length(); i++) {
							texts.add(options.getJSONObject(i).optString("text"));
							optionIDs.add(options.getJSONObject(i).getInt("optionID"));
						}
						textQuiz.setText(quiz.optString("text"));
						listOptions.setAdapter(new ArrayAdapter<String>(DialogQuizActivity.this,
								android.R.layout.simple_list_item_single_choice, texts));
						// An answer already given shows checked.
						int answered = optionIDs.indexOf(quiz.optInt("answered", 0));
						if (answered != -1) listOptions.setItemChecked(answered, true);
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
						finish();
					}
					break;
				case 404:
					ToastHelper.make(R.string.toastQuizNotFound, DialogQuizActivity.this);
					finish();
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
					finish();
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
				finish();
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
			return DialogQuizActivity.this;
		}
	}

	class AnswerQuiz implements Delegate {

		public AnswerQuiz(int optionID) {
			Quiz.answer(currentUser.getTokenID(), quizID, optionID, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					ToastHelper.make(R.string.toastAnswerSent, DialogQuizActivity.this);
					finish();
					break;
				case 406:
					ToastHelper.make(R.string.toastQuizAnswered, DialogQuizActivity.this);
					finish();
					break;
				case 404:
					ToastHelper.make(R.string.toastQuizNotFound, DialogQuizActivity.this);
					finish();
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, DialogQuizActivity.this);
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
			return DialogQuizActivity.this;
		}
	}
}
