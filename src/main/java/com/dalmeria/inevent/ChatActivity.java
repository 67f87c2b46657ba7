package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.SQLException;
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
 * ChatActivity shows the conversation with the person given by "personID" (from the chat list or a
 * chat notification), with a field to send a message. While it shows, a chat push from that person
 * reloads it instead of posting a notification.
 */
public class ChatActivity extends LectureToolActivity {
	public Person currentPerson = null;
	private int personID;

	/**
	 * GcmIntentService calls this on its worker thread, so the reload is posted to the UI thread.
	 */
	private GlobalContents.OnChatReceivedListener chatReceivedListener = new GlobalContents.OnChatReceivedListener() {
		@Override
		public void onReceive() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new LoadChat();
				}
			});
		}
	};

	/**
	 * A chat needs a signed-in user and an event; it has no lecture.
	 */
	@Override
	protected boolean canOpen() {
		return currentUser != null && currentEvent != null;
	}

	@Override
	protected void onCreateTool() {
		((TextView) findViewById(R.id.textEmptyText)).setText(R.string.noMessages);
		setUpSendRow(R.string.hintChat);
		openChat(getIntent());
	}

	@Override
	protected void send(String text) {
		new SendChat(text);
	}

	/**
	 * A chat notification reaches an open chat here (SINGLE_TOP); onResume follows.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (canOpen()) openChat(intent);
	}

	private void openChat(Intent intent) {
		personID = intent.getIntExtra("personID", 0);
		try {
			currentPerson = ContentHelper.getDbHelper(this).getPersonDao().queryForId(personID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (currentPerson != null)
			getSupportActionBar().setTitle(currentPerson.getName());
		else
			getSupportActionBar().setTitle(R.string.Chat);

		tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/chat", personID, new Date().getTime()));
		new LoadChat();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (canOpen()) {
			GlobalContents.chatWithMemberID = personID;
			GlobalContents.onChatReceivedListener = chatReceivedListener;
			GcmIntentService.clearNotification(GcmIntentService.buildChatNotificationId(currentEvent.getEventID(), personID), this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (GlobalContents.onChatReceivedListener == chatReceivedListener) {
			GlobalContents.onChatReceivedListener = null;
			GlobalContents.chatWithMemberID = -1;
		}
	}

	@Override
	public void onRefresh() {
		new LoadChat();
	}

	class LoadChat implements Delegate {
		private DefAPI api;

		public LoadChat() {
			api = new DefAPI(this);
			mPullToRefreshLayout.setRefreshing(true);
			Chat.history(currentUser, currentEvent, personID, api);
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
							// Each message is headed by its sender's name.
							if (data.getJSONObject(i).getInt("senderID") == currentUser.getMemberID())
								row.put("name", currentUser.getName());
							else
								row.put("name", currentPerson != null ? currentPerson.getName() : "");
							row.put("message", data.getJSONObject(i).optString("message"));
							rows.add(row);
						}
						listView.setAdapter(new SimpleAdapter(ChatActivity.this, rows,
								android.R.layout.simple_list_item_2, new String[] { "name", "message" },
								new int[] { android.R.id.text1, android.R.id.text2 }));
						listView.setEmptyView(findViewById(R.id.textEmptyText));
						// The newest message is at the bottom.
						listView.setSelection(rows.size() - 1);
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
					}
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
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
			return ChatActivity.this;
		}
	}

	class SendChat implements Delegate {

		public SendChat(String message) {
			Chat.send(currentUser, currentEvent, personID, message, new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					fieldMessage.setText("");
					new LoadChat();
					break;
				case 409:
					ToastHelper.make(R.string.toastEmptyFields, ChatActivity.this);
					break;
				default:
					ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
					break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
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
			return ChatActivity.this;
		}
	}
}
