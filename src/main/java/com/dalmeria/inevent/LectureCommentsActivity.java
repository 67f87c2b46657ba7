package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.SimpleAdapter;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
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
public class LectureCommentsActivity extends LectureToolActivity {

	@Override
	protected void onCreateTool() {
		openTool("screen/activity/comments", R.string.label_comments, R.string.noComments);
		setUpSendRow(R.string.hintComment);
		new LoadComments();
	}

	@Override
	protected void send(String text) {
		new SendComment(text);
	}

	@Override
	public void onRefresh() {
		new LoadComments();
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
