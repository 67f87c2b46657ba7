package com.dalmeria.inevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
 * PresenceActivity (organizer tool) lists the people enrolled in the current lecture, each checked
 * when present; a tap marks or unmarks the person.
 */
public class PresenceActivity extends LectureToolActivity {
	private List<Integer> memberIDs = new ArrayList<Integer>();

	@Override
	protected void onCreateTool() {
		openTool("screen/activity/presence", R.string.label_presence, R.string.noPeople);
		findViewById(R.id.layoutSend).setVisibility(View.GONE);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has already toggled the row; the server is told the new state.
				new SetPresence(position, listView.isItemChecked(position));
			}
		});

		new LoadPeople();
	}

	@Override
	public void onRefresh() {
		new LoadPeople();
	}

	class LoadPeople implements Delegate {
		private DefAPI api;

		public LoadPeople() {
			api = new DefAPI(this);
			mPullToRefreshLayout.setRefreshing(true);
			currentLecture.getPresence(currentUser.getTokenID(), api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			mPullToRefreshLayout.setRefreshing(false);
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						JSONArray data = result.getJSONArray("data");
						List<String> names = new ArrayList<String>();
						memberIDs.clear();
						for (int i = 0; i < data.length(); i++) {
							names.add(data.getJSONObject(i).optString("name"));
							memberIDs.add(data.getJSONObject(i).getInt("memberID"));
						}
						listView.setAdapter(new ArrayAdapter<String>(PresenceActivity.this,
								android.R.layout.simple_list_item_multiple_choice, names));
						for (int i = 0; i < data.length(); i++)
							listView.setItemChecked(i, data.getJSONObject(i).optString("present").equals("1"));
						listView.setEmptyView(findViewById(R.id.textEmptyText));
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, PresenceActivity.this);
					}
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, PresenceActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, PresenceActivity.this);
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
			return PresenceActivity.this;
		}
	}

	class SetPresence implements Delegate {
		private int position;
		private boolean present;

		public SetPresence(int position, boolean present) {
			this.position = position;
			this.present = present;
			currentLecture.setPresence(currentUser.getTokenID(), memberIDs.get(position), present, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			// Unless the server took it, the row goes back to its former state.
			int responseCode = hasInternet ? response.getStatusLine().getStatusCode() : 0;
			switch (responseCode) {
			case 200:
				break;
			default:
				listView.setItemChecked(position, !present);
				ToastHelper.make(R.string.toastNetworkError, PresenceActivity.this);
				break;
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
			return PresenceActivity.this;
		}
	}
}
