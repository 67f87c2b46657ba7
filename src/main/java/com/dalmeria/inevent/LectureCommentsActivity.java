package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LectureCommentsActivity shows the comments of the current lecture, with a field to add one.
 */
public class LectureCommentsActivity extends ToolbarActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	public Event currentEvent = null;
	public Person currentUser = null;
	public Lecture currentLecture = null;
	public Tracking tracking;
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private ListView listView;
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
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/activity/comments", currentLecture.getActivityID(), new Date().getTime()));

			getSupportActionBar().setTitle(R.string.label_comments);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
			listView = (ListView) findViewById(R.id.list);
			((TextView) findViewById(R.id.textEmptyText)).setText(R.string.noComments);
			fieldMessage = (EditText) findViewById(R.id.fieldMessage);
			fieldMessage.setHint(R.string.hintComment);

			findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SendComment(fieldMessage.getText().toString().trim());
				}
			});

			new LoadComments();
		}
	}

	@Override
	public void onRefresh() {
		new LoadComments();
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

	class LoadComments implements Delegate {
		private DefAPI api;

		public LoadComments() {
			api = new DefAPI(this);
			mPullToRefreshLayout.setRefreshing(true);
			currentLecture.getComments(currentUser.getTokenID(), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			mPullToRefreshLayout.setRefreshing(false);
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						JSONArray data = result.getJSONArray("data");
						List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
						for (int i = 0; i < data.length(); i++) {
							Map<String, String> row = new HashMap<String, String>();
							row.put("name", data.getJSONObject(i).optString("name"));
							row.put("text", data.getJSONObject(i).optString("text"));
							rows.add(row);
						}
						listView.setAdapter(new SimpleAdapter(LectureCommentsActivity.this, rows,
								android.R.layout.simple_list_item_2, new String[] { "name", "text" },
								new int[] { android.R.id.text1, android.R.id.text2 }));
						listView.setEmptyView(findViewById(R.id.textEmptyText));
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, LectureCommentsActivity.this);
					}
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, LectureCommentsActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, LectureCommentsActivity.this);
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
			return LectureCommentsActivity.this;
		}
	}

	class SendComment implements Delegate {

		public SendComment(String text) {
			currentLecture.comment(currentUser.getTokenID(), text, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					fieldMessage.setText("");
					GlobalContents.dismissKeyboard(LectureCommentsActivity.this);
					new LoadComments();
					break;
				case 409:
					ToastHelper.make(R.string.toastEmptyFields, LectureCommentsActivity.this);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, LectureCommentsActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, LectureCommentsActivity.this);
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
			return LectureCommentsActivity.this;
		}
	}
}
