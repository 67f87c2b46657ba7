package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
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
 * QuizActivity lists the quizzes of the current lecture; a tap opens the quiz in DialogQuizActivity.
 */
public class QuizActivity extends ToolbarActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	public Event currentEvent = null;
	public Person currentUser = null;
	public Lecture currentLecture = null;
	public Tracking tracking;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private ListView listView;
	private List<Integer> quizIDs = new ArrayList<Integer>();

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
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/activity/quizzes", currentLecture.getActivityID(), new Date().getTime()));

			getSupportActionBar().setTitle(R.string.label_quizzes);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
			((TextView) findViewById(R.id.textEmptyText)).setText(R.string.noQuizzes);
			findViewById(R.id.layoutSend).setVisibility(View.GONE);

			listView = (ListView) findViewById(R.id.list);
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
	}

	@Override
	public void onRefresh() {
		new LoadQuizzes();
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
