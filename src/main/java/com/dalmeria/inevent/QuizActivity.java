package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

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
 * QuizActivity lists the quizzes of the current lecture; a tap opens the quiz in DialogQuizActivity.
 */
public class QuizActivity extends LectureToolActivity {
	private List<Integer> quizIDs = new ArrayList<Integer>();

	@Override
	protected void onCreateTool() {
		openTool("screen/activity/quizzes", R.string.label_quizzes, R.string.noQuizzes);
		findViewById(R.id.layoutSend).setVisibility(View.GONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(QuizActivity.this, DialogQuizActivity.class);
				intent.putExtra("quizID", quizIDs.get(position));
				startActivity(intent);
			}
		});

		new LoadQuizzes();
	}

	@Override
	public void onRefresh() {
		new LoadQuizzes();
	}

	class LoadQuizzes implements Delegate {
		private DefAPI api;

		public LoadQuizzes() {
			api = new DefAPI(this);
			mPullToRefreshLayout.setRefreshing(true);
			Quiz.find(currentUser.getTokenID(), currentLecture.getActivityID(), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			mPullToRefreshLayout.setRefreshing(false);
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						JSONArray data = result.getJSONArray("data");
						List<String> texts = new ArrayList<String>();
						quizIDs.clear();
						for (int i = 0; i < data.length(); i++) {
							texts.add(data.getJSONObject(i).optString("text"));
							quizIDs.add(data.getJSONObject(i).getInt("quizID"));
						}
						listView.setAdapter(new ArrayAdapter<String>(QuizActivity.this,
								android.R.layout.simple_list_item_1, texts));
						listView.setEmptyView(findViewById(R.id.textEmptyText));
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, QuizActivity.this);
					}
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, QuizActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, QuizActivity.this);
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
			return QuizActivity.this;
		}
	}
}
