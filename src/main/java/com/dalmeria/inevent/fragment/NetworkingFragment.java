/*
 * Shows an event's networking area as a three-tab pager of conversations, attendees and favorites,
 * plus an action-bar search over people and chats stored on the device. Each tab first fills its
 * list on a background AsyncTask from data already on the device. When that first local load finds
 * nothing, the tab starts its own pull-to-refresh, which sends a server request through DefAPI
 * with a Delegate as the callback. The Delegate parses the reply on another AsyncTask, saves the
 * rows through ORMLite DAOs and hands them to the tab's adapter with setDataSet on the UI thread.
 * The outer fragment owns the pager adapter, and refreshAll reaches all three tabs through it once
 * it exists.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingBaseAdapter;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.HeaderListView;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the pager and the search; the nested tab fragments are static, so each reads the current
 * event and user from GlobalContents on its own instead of from this outer instance.
 */
public class NetworkingFragment extends Fragment {

	// Debug
	public static final String TAG = "NetworkingFragment";

	/**
	 * Holds the inflated fragment_networking layout; onCreateOptionsMenu looks up the search views
	 * inside it, so the menu must be built after onCreateView has run.
	 */
	private View rootView;

	private EventActivity	mainActivity = null;
	/**
	 * Created only in onViewCreated, so it is null while the fragment has no view yet.
	 */
	private NetworkingPagerAdapter adapter = null;

	/**
	 * Set when refreshAll is called before the pager adapter exists; onViewCreated checks it and
	 * replays refreshAll once the tabs are in place.
	 */
	private boolean refresh = false;

	/* External RefreshAll */
	public void refreshAll () {
		// Before onViewCreated there are no tabs to refresh, so the request is only remembered
		// here.
		if (adapter == null){
			refresh = true;
		}else{
			// A tab whose view has not been created yet has no swipe layout, so its onRefresh
			// throws NullPointerException; the exception is caught and printed here.
			try{
				adapter.refresh();
			}catch (NullPointerException e){
				e.printStackTrace();
			}
		}
	}




	/**
	 * Lists the current event's conversations, one row per stored PersonChat; a pull gesture or an
	 * empty local result fetches the latest message of each conversation from the server.
	 */
	public static class ChatListFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{
		private View rootView;
		private EventActivity	mainActivity;
		private GlobalContents	globalContents;
		private Event			event;
		private Person			user;
		/**
		 * Used by LoadChat to store each parsed Chat before the PersonChat that links it to a
		 * person and the event.
		 */
		private Dao<Chat, Integer> chatDao;
		private Dao<Person, Integer> personDao;
		private Dao<PersonChat, Integer> PersonChatDao;
		private NetworkingChatAdapter   adapter;
		private DatabaseHelper          dh;

		private View textNoChat;

		private SwipeRefreshLayout mPullToRefreshLayout;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in order, so
		 * the read sees the finished query result.
		 */
		private List<PersonChat> PersonChatList;

		private ListView peopleChatListView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Event, user and DAOs are captured once per fragment instance; if a DAO lookup throws
			// SQLException, that DAO stays null for later queries.
			globalContents	=	GlobalContents.getGlobalContents(getActivity());
			dh = ContentHelper.getDbHelper(getActivity());


			event			=	globalContents.getCurrentEvent();
			user = globalContents.getAuthenticatedUser();
			mainActivity = (EventActivity) getActivity();


			try {
				PersonChatDao	= dh.getPersonChatDao();
				personDao = dh.getPersonDao();
				chatDao = dh.getChatDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// createViewCalled tells a first resume from a return: on first display onCreateView
			// sets it true, onViewCreated does the load, and this resume skips and clears it. On
			// coming back from ChatActivity only onResume runs, the flag is false, and the list is
			// reloaded from the database to show new messages and viewed states.
			if (adapter != null && !createViewCalled){
				new AsyncTask<String, String, String>(){

					private List<NetworkingBaseAdapter.Data> dataList;

					@Override
					protected String doInBackground(String... params) {

						// A fresh list on each run, so rows from an earlier load never remain in
						// the result.
						dataList = new ArrayList<NetworkingBaseAdapter.Data>();
						try {
							// PrepareQuery for DataBase Search...
							QueryBuilder<PersonChat, Integer> queryBd = PersonChatDao.queryBuilder();
							Where<PersonChat, Integer> where = queryBd.where();
							where.eq("event_id", event.getEventID());
							queryBd.setWhere(where);
							// false means descending, so the conversation with the most recent
							// date comes first.
							queryBd.orderBy("date", false);

							PersonChatList = queryBd.query();

						} catch (SQLException e) {
							e.printStackTrace();
						}

						// PersonChatList is null only when the query threw before its first
						// assignment; an empty result leaves dataList empty.
						if (PersonChatList != null && PersonChatList.size() > 0) {
							for (PersonChat personChat : PersonChatList) {
								NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
								data.personChat  = personChat;

								dataList.add(data);
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(String s) {
						super.onPostExecute(s);
						// The resume reload only swaps the adapter's rows; it neither updates
						// textNoChat nor starts a server refresh when the list is empty.
						adapter.setDataSet(dataList);

					}
				}.execute();
			}
			createViewCalled = false;
		}


		boolean createViewCalled = false;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// Marks that a new view is coming, so the onResume that follows does not repeat the
			// load that onViewCreated starts.
			createViewCalled = true;
			rootView = inflater.inflate(R.layout.fragment_networking_chat, container, false);
			return rootView;
		}

		@Override
		public void onViewCreated(View view,
								  Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			textNoChat = rootView.findViewById(R.id.textNoChat);
			peopleChatListView = (ListView) rootView.findViewById(R.id.listView);

			mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			mPullToRefreshLayout.setScrollView(peopleChatListView);
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

			// Creating the adapter here is what makes onResume's adapter != null check pass on
			// later resumes.
			adapter = new NetworkingChatAdapter(mainActivity);

			peopleChatListView.setAdapter(adapter);


			// First load of this view from the local database, with the same query as onResume:
			// this event's PersonChat rows, newest date first.
			new AsyncTask<String, String, String>(){

				private List<NetworkingBaseAdapter.Data> dataList;

				@Override
				protected String doInBackground(String... params) {

					dataList = new ArrayList<NetworkingBaseAdapter.Data>();
					try {
						// PrepareQuery for DataBase Search...
						QueryBuilder<PersonChat, Integer> queryBd = PersonChatDao.queryBuilder();
						Where<PersonChat, Integer> where = queryBd.where();
						where.eq("event_id", event.getEventID());
						queryBd.setWhere(where);
						queryBd.orderBy("date", false);

						PersonChatList = queryBd.query();

					} catch (SQLException e) {
						e.printStackTrace();
					}

					if (PersonChatList != null && PersonChatList.size() > 0) {
						for (PersonChat personChat : PersonChatList) {
							NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
							data.personChat  = personChat;

							dataList.add(data);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);

					// With nothing stored locally the empty-state text is shown and, 250 ms later
					// on the main thread, onRefresh asks the server for the conversations.
					if (PersonChatList == null || PersonChatList.size() == 0){
						textNoChat.setVisibility(View.VISIBLE);

						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								onRefresh();
							}
						}, 250);
					}
					else{
						textNoChat.setVisibility(View.GONE);
						adapter.setDataSet(dataList);
					}
				}
			}.execute();

			peopleChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The row id reported by the adapter is used as the other person's ID and
					// passed to ChatActivity as the personID extra.
					int personID = (int) l;


					Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
					chatIntent.putExtra("personID", personID);
					getActivity().startActivity(chatIntent);
					GlobalContents.slideTransitionBegin(getActivity());
					
					// Runs right after startActivity, which returns at once: the tapped row's last
					// chat is marked viewed, saved, and notifyDataSetChanged redraws the row with
					// its new state.
					Chat chat = adapter.getItem(i).getLastChat();
					chat.setViewed(true, user.getTokenID(), event, mainActivity);
					chat.saveToBD(mainActivity);
					adapter.notifyDataSetChanged();

					// Logs the message action for this event and member, stamped with the current
					// time in milliseconds.
					mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getMemberID(), new Date().getTime()));

				}
			});
		}



		@Override
		public void onRefresh() {
			// The LoadChat constructor itself turns on the spinner and sends the request; the new
			// object is held only by the DefAPI it creates.
			new LoadChat();
		}

		/**
		 * Delegate for the Chat.find request; only getContext and requestResults do work, getAPI
		 * returns null and bitmapDelegate does nothing.
		 */
		class LoadChat implements Delegate{

			@Override
			public DefAPI getAPI() {
				return null;
			}

			@Override
			public Context getContext() {
				return mainActivity;
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int position, int id) {

			}

			public LoadChat(){
				// The spinner is switched on before the request; each branch of requestResults
				// switches it off, the 200 branch only after its background parsing ends.
				mPullToRefreshLayout.setRefreshing(true);
				Chat.find(user, event, new DefAPI(this));
			}

			@Override
			public void requestResults(boolean hasInternet,
									   HttpResponse response, JSONObject result, String value) {
				// Without internet, or with any status other than 200, the no-network view is
				// shown and the spinner stops; the list keeps its current rows.
				if (hasInternet) {
					switch (response.getStatusLine().getStatusCode()) {
						case 200:
							class LoadChatsAsync extends AsyncTask<String, String, String> {
								private List<NetworkingBaseAdapter.Data> dataList;

								private JSONObject result;

								public LoadChatsAsync(JSONObject res) {
									dataList = new ArrayList<NetworkingBaseAdapter.Data>();
									result = res;
								}

								@Override
								protected String doInBackground(String... params) {
									try {
										// The reply's data array holds one object per
										// conversation, each with personID and a lastChat object
										// carrying chatID, senderID, message, date and viewed.
										JSONArray dataJson = result.getJSONArray("data");
										JSONObject chatPersonJson;

										for (int i = 0; i < dataJson.length(); i++) {
											chatPersonJson = dataJson.getJSONObject(i);
											JSONObject chatJson = chatPersonJson.getJSONObject("lastChat");

											Person lead;
											try {
												// Only people already stored locally are shown; an
												// entry whose personID has no Person row is skipped
												// without a row.
												lead = personDao.queryForId(chatPersonJson.getInt("personID"));
												if (lead != null) {
													Chat chat;

													// The chat's direction comes from comparing senderID
													// with the stored person's member ID. Example:
													// senderID 42 and lead member ID 42 make lead the
													// sender and user the receiver; any other senderID
													// reverses them. viewed is true only for the string
													// "1".
													if (chatJson.getInt("senderID") == lead.getMemberID()) {
														chat = new Chat(chatJson.getInt("chatID"), lead, user, chatJson.getString("message"), chatJson.getLong("date"), (chatJson.getString("viewed").equals("1")));
													} else {
														chat = new Chat(chatJson.getInt("chatID"), user, lead, chatJson.getString("message"), chatJson.getLong("date"), (chatJson.getString("viewed").equals("1")));
													}

													// createOrUpdate inserts a new chat or overwrites
													// the stored one with the same id, so repeated
													// refreshes do not duplicate rows.
													chatDao.createOrUpdate(chat);

													// Then create personChat and save (if does not exists, automatically creates)
													PersonChat personChat = new PersonChat(lead, chat, event);
													PersonChatDao.createOrUpdate(personChat);

													NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
													data.personChat = personChat;


													dataList.add(data);
												}
											} catch (SQLException e) {
												// A database error skips only this conversation; the
												// loop goes on with the next one.
												e.printStackTrace();
											}
										}

										publishProgress();

									} catch (JSONException e) {
										// A malformed reply stops parsing here; rows added before
										// the failure are still shown by onPostExecute.
										e.printStackTrace();
									}

									return null;
								}

								@Override
								protected void onPostExecute(String result) {
									// Uses the server result, not the local query, to decide
									// whether the empty-state text is shown.
									if (dataList.size() == 0){
										textNoChat.setVisibility(View.VISIBLE);
									}else{
										textNoChat.setVisibility(View.GONE);

									}
									mPullToRefreshLayout.setRefreshing(false);
									// The adapter receives rows in the order of the server's data
									// array, not sorted by date as the local queries are.
									adapter.setDataSet(dataList);
								}
							}

							LoadChatsAsync async = new LoadChatsAsync(result);
							async.execute("");
							break;
						default:
							mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							mPullToRefreshLayout.setRefreshing(false);
							break;
					}
				} else {
					mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
					mPullToRefreshLayout.setRefreshing(false);
				}

			}
		}
	}

	/**
	 * Lists everyone attending the current event from the people held by the Event object;
	 * refreshing downloads the list again through LoadPeople.
	 */
	public static class PersonListFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{
		private View rootView;
		private EventActivity	mainActivity;
		private GlobalContents	globalContents;
		private Event			event;
		private Person user;
		private ListView peopleListView;
		private Dao<Person, Integer> personDao;
		private NetworkingPeopleAdapter   adapter;
		private DatabaseHelper          dh;

		private SwipeRefreshLayout mPullToRefreshLayout;
		private List<Person> personList;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			globalContents	=	GlobalContents.getGlobalContents(getActivity());
			dh = ContentHelper.getDbHelper(getActivity());


			event			=	globalContents.getCurrentEvent();
			user = globalContents.getAuthenticatedUser();
			mainActivity = (EventActivity) getActivity();


			try {
				personDao = dh.getPersonDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Same createViewCalled rule as the chat tab: the database reload runs only when the
			// fragment resumes without a new view.
			if (adapter != null && !createViewCalled){
				new AsyncTask<String, String, String>(){

					private List<NetworkingBaseAdapter.Data> dataList;

					@Override
					protected String doInBackground(String... params) {

						dataList = new ArrayList<NetworkingBaseAdapter.Data>();
						try {
							// Reloads the event's people from the database so event.getPeople
							// below reflects changes made while the fragment was hidden.
							event.populatePeople(dh);
						} catch (SQLException e) {
							e.printStackTrace();
						}

						personList = event.getPeople();

						dataList = new ArrayList<NetworkingBaseAdapter.Data>();
						// If populatePeople threw, getPeople returns whatever the event held
						// before, which this loop uses as is.
						for (Person person : personList){
							NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
							data.person = person;

							dataList.add(data);
						}

						return null;
					}

					@Override
					protected void onPostExecute(String s) {
						super.onPostExecute(s);

						adapter.setDataSet(dataList);
					}
				}.execute();
			}
			createViewCalled = false;
		}


		boolean createViewCalled = false;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			createViewCalled = true;
			rootView = inflater.inflate(R.layout.fragment_networking_people, container, false);
			return rootView;
		}

		@Override
		public void onViewCreated(View view,
								  Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			peopleListView = (ListView) rootView.findViewById(R.id.listView);

			mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			mPullToRefreshLayout.setScrollView(peopleListView);

			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);


			adapter = new NetworkingPeopleAdapter(mainActivity);

			peopleListView.setAdapter(adapter);


			new AsyncTask<String, String, String>(){

				private List<NetworkingBaseAdapter.Data> dataList;

				@Override
				protected String doInBackground(String... params) {

					// Reads the list the outer fragment's onCreate loaded with populatePeople; no
					// database query runs here.
					personList = event.getPeople();

					// dataList stays null when there are no people; onPostExecute then starts a
					// server refresh instead of using it.
					if (personList != null && personList.size() > 0){
						dataList = new ArrayList<NetworkingBaseAdapter.Data>();
						for (Person person : personList) {
							NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
							data.person = person;

							dataList.add(data);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					// An empty or missing local list triggers a server load 250 ms later on the
					// main thread; otherwise the stored people are shown.
					if (personList == null || personList.size() == 0){
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								onRefresh();
							}
						}, 250);
					}
					else{
						adapter.setDataSet(dataList);
					}

				}
			}.execute();

			peopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					int meID = globalContents.getAuthenticatedUser().getMemberID();

					int personID = (int) l;

					// The row id is taken as a member ID; tapping another person opens their
					// detail screen, tapping the signed-in user opens the settings fragment.
					if (personID != meID) {
						// Clicked on another person... open the detail screen
						Person person = null;
						try {
							person = personDao.queryForId(personID);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// person is null if no row has that id or the query threw; it is still set
						// as the current person before PersonActivity starts.
						globalContents.setCurrentPerson(person);

						Intent intent = new Intent(mainActivity, PersonActivity.class);
						mainActivity.startActivity(intent);
						GlobalContents.slideTransitionBegin(mainActivity);

					} else {
						// Clicked on the authenticated user... open the user's tab
						mainActivity.mEventActivityDrawerFragment.currentTab = Constants.FRAGMENT_SETTINGS;
						mainActivity.loadFragment(Constants.FRAGMENT_SETTINGS, false);
					}
				}
			});
		}



		@Override
		public void onRefresh() {
			// LoadPeople is shared with the favorites tab; the adapter passed in decides whether
			// it keeps only favorites.
			new LoadPeople(event, user, mainActivity, mPullToRefreshLayout, adapter);
		}
	}

	/**
	 * Lists the people marked as favorite who belong to the current event, ordered by name;
	 * refreshing reuses LoadPeople, which filters to favorites for this tab's adapter.
	 */
	public static class FavoriteListFragment extends Fragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener{
		private View rootView;
		private EventActivity	mainActivity;
		private GlobalContents	globalContents;
		private Event			event;
		private Person user;
		private ListView peopleListView;
		private Dao<Person, Integer> personDao;
		private Dao<PersonEvent, Integer> personEventDao;
		private NetworkingFavoriteAdapter   adapter;
		private DatabaseHelper          dh;

		private TextView textEmptyState;

		private SwipeRefreshLayout mPullToRefreshLayout;
		private List<Person> personList;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			globalContents	=	GlobalContents.getGlobalContents(getActivity());
			dh = ContentHelper.getDbHelper(getActivity());


			event			=	globalContents.getCurrentEvent();
			user = globalContents.getAuthenticatedUser();
			mainActivity = (EventActivity) getActivity();


			try {
				personEventDao = dh.getPersonEventDao();
				personDao = dh.getPersonDao();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Same createViewCalled rule as the other tabs: reload from the database only on a
			// resume without a new view.
			if (adapter != null && !createViewCalled){
				new AsyncTask<String, String, String>(){

					private List<NetworkingBaseAdapter.Data> dataList;

					@Override
					protected String doInBackground(String... params) {

						try {
							// Prepare a Join Query...
							QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
							personEventQb.where().eq("event_id", event.getEventID());


							QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
							personQb.where().eq("favorite", true);
							personQb.orderBy("name", true);
							// join links Person to PersonEvent through their foreign field, so the
							// query returns favorite people who have a PersonEvent row for this
							// event, name ascending.
							personQb.join(personEventQb);

							PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();
							personList = personDao.query(favoritePeopleQuery);
						} catch (SQLException e) {
							e.printStackTrace();
						}

						// personList is a field, so a failed query keeps the list from an earlier
						// run; an empty result is still non-null and gives an empty list.
						if (personList != null){
							dataList = new ArrayList<NetworkingBaseAdapter.Data>();
							for (Person person : personList){
								NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
								data.person = person;

								dataList.add(data);
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(String s) {
						super.onPostExecute(s);

						// A server refresh starts only while personList is null; an empty
						// favorites list is shown as is.
						if (personList == null){
							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									onRefresh();
								}
							}, 250);
						}
						else{
							adapter.setDataSet(dataList);
						}
					}
				}.execute();
			}

			createViewCalled = false;
		}


		boolean createViewCalled = false;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			createViewCalled = true;
			rootView = inflater.inflate(R.layout.fragment_networking_people, container, false);
			return rootView;
		}

		@Override
		public void onViewCreated(View view,
								  Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Looks up a view from the layout shared with the people tab.
			textEmptyState = (TextView) rootView.findViewById(R.id.textNoFavorites);

			peopleListView = (ListView) rootView.findViewById(R.id.listView);

			mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			mPullToRefreshLayout.setScrollView(peopleListView);

			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);


			adapter = new NetworkingFavoriteAdapter(mainActivity);

			peopleListView.setAdapter(adapter);


			new AsyncTask<String, String, String>(){

				private List<NetworkingBaseAdapter.Data> dataList;

				@Override
				protected String doInBackground(String... params) {

					try {
						// Prepare a Join Query...
						QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
						personEventQb.where().eq("event_id", event.getEventID());


						QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
						personQb.where().eq("favorite", true);
						personQb.orderBy("name", true);
						// Same join as onResume: favorite people of this event, ordered by name.
						personQb.join(personEventQb);

						PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();
						personList = personDao.query(favoritePeopleQuery);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					if (personList != null){
						dataList = new ArrayList<NetworkingBaseAdapter.Data>();
						for (Person person : personList){
							NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
							data.person = person;

							dataList.add(data);
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);

					// On the first load null means the query threw; then the server is asked 250
					// ms later, otherwise the stored favorites are shown.
					if (personList == null){
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								onRefresh();
							}
						}, 250);
					}
					else{
						adapter.setDataSet(dataList);
					}
				}
			}.execute();

			peopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Same row handling as the people tab: the row id is read as a member ID and
					// the signed-in user goes to settings.
					int meID = globalContents.getAuthenticatedUser().getMemberID();

					int personID = (int) l;

					if (personID != meID) {
						// Clicked on another person... open the detail screen
						Person person = null;
						try {
							person = personDao.queryForId(personID);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						globalContents.setCurrentPerson(person);

						Intent intent = new Intent(mainActivity, PersonActivity.class);
						mainActivity.startActivity(intent);
						GlobalContents.slideTransitionBegin(mainActivity);

					} else {
						// Clicked on the authenticated user... open the user's tab
						mainActivity.mEventActivityDrawerFragment.currentTab = Constants.FRAGMENT_SETTINGS;
						mainActivity.loadFragment(Constants.FRAGMENT_SETTINGS, false);
					}
				}
			});
		}



		@Override
		public void onRefresh() {
			// Passing this tab's NetworkingFavoriteAdapter makes LoadPeople keep only favorite
			// people from the reply.
			new LoadPeople(event, user, mainActivity, mPullToRefreshLayout, adapter);
		}
	}

	/**
	 * Delegate shared by the people and favorites tabs: it requests the event's people, stores
	 * them with their tags and event link, and fills the adapter it was given.
	 */
	static class LoadPeople implements Delegate{

		private Event event;
		private Person user;
		private EventActivity mainActivity;
		private SwipeRefreshLayout mPullToRefreshLayout;
		private NetworkingBaseAdapter adapter;
		private Dao<Person, Integer> personDao;

		@Override
		public DefAPI getAPI() {
			return null;
		}

		@Override
		public Context getContext() {
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {

		}

		/**
		 * Sending the request in the constructor means creating the object is enough to refresh;
		 * the caller keeps no reference.
		 */
		public LoadPeople(Event event, Person user, Activity activity, SwipeRefreshLayout mPullToRefreshLayout, NetworkingBaseAdapter adapter){
			this.mPullToRefreshLayout = mPullToRefreshLayout;
			this.adapter = adapter;
			this.event = event;
			this.user = user;

			// The cast requires the activity to be an EventActivity, whose
			// unavailableContentHandler the error branches use.
			this.mainActivity = (EventActivity) activity;

			try {
				// If this DAO lookup throws, neither the spinner nor the request is started.
				personDao = ContentHelper.getDbHelper(activity).getPersonDao();

				this.mPullToRefreshLayout.setRefreshing(true);
				// The spinner is switched on just before the request; requestResults switches it
				// off on every path.
				event.getPeople(user.getTokenID(), new DefAPI(this));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
					case 200:
						class LoadPeopleAsync extends AsyncTask<String, String, String> {
							private JSONObject result;

							public LoadPeopleAsync(JSONObject res) {
								result = res;
							}

							private List<NetworkingBaseAdapter.Data> dataList;

							@Override
							protected String doInBackground(String... params) {

								try {
									// Each element of data becomes a Person and carries a tags
									// array; a missing key throws JSONException and ends the loop.
									JSONArray dataJson = result.getJSONArray("data");
									dataList = new ArrayList<NetworkingBaseAdapter.Data>();
									for (int i = 0; i < dataJson.length(); i++) {
										Person person = new Person(dataJson.getJSONObject(i));


										JSONArray tagsArray = dataJson.getJSONObject(i).getJSONArray("tags");

										for (int j = 0; j < tagsArray.length(); j++){
											JSONObject tagJson = tagsArray.getJSONObject(j);

											// Tags are created with the current event's ID, saved,
											// and bound to the person before the person itself is
											// saved.
											Tag tag = new Tag(tagJson.getInt("tagID"),
													event.getEventID(),
													tagJson.getString("name"),
													tagJson.getString("color")
											);
											tag.saveToBD(mainActivity);
											person.bindTag(tag, mainActivity);
										}

										try {
											// A failed save skips only the person's row; bindEvent
											// below still runs and the person is still listed.
											personDao.createOrUpdate(person);
										} catch (SQLException e) {
											e.printStackTrace();
										}
										person.bindEvent(event, mainActivity);

										NetworkingBaseAdapter.Data data = new NetworkingBaseAdapter.Data();
										data.person = person;
										// Favorites filtering happens here by adapter type.
										// Example: a reply of 10 people with 3 marked favorite
										// gives the favorites tab 3 rows and the people tab 10.
										if (adapter instanceof NetworkingFavoriteAdapter){
											if (person.isFavorite()){
												dataList.add(data);
											}
										}
										else{
											dataList.add(data);
										}
									}

									// The event is saved once after all people are processed.
									event.saveToBD(mainActivity);

									publishProgress();

								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								// Runs on the UI thread after parsing; the spinner stops and the
								// adapter's rows are replaced with this result.
								mPullToRefreshLayout.setRefreshing(false);
								adapter.setDataSet(dataList);
							}
						}

						LoadPeopleAsync async = new LoadPeopleAsync(result);
						async.execute("");
						break;
					default:
						// Any status other than 200 is shown as the no-network state, the same as
						// having no connection.
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						mPullToRefreshLayout.setRefreshing(false);

						break;
				}
			} else {
				mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
				mPullToRefreshLayout.setRefreshing(false);
			}


		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which builds the search.
		setHasOptionsMenu(true);

		dh = ContentHelper.getDbHelper(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		event = globalContents.getCurrentEvent();
		user = globalContents.getAuthenticatedUser();

		try {
			personDao = dh.getPersonDao();
			personChatDao = dh.getPersonChatDao();
			personEventDao = dh.getPersonEventDao();
			// Loads the event's people from the database before the tabs exist, so the people
			// tab's first load finds them in the Event object.
			event.populatePeople(dh);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreate normally sets it already; the check keeps a non-null value before later use.
		if		(	globalContents	==	null	){
			globalContents	=	GlobalContents.getGlobalContents( getActivity() );
		}

		mainActivity = (EventActivity) getActivity();
		mainActivity.getSupportActionBar().setTitle(R.string.People);


		rootView = inflater.inflate(R.layout.fragment_networking, container, false);

		
		return rootView;

		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
		MViewPager pager = (MViewPager) rootView.findViewById(R.id.pager);

		// Tabs live inside this fragment, so they are managed by the child fragment manager.
		adapter = new NetworkingPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		
		tabs.setBackgroundColor( getResources().getColor( com.dalmeria.inevent.R.color.actionBarBackground ) );
		tabs.setTitleColor( getResources().getColor( com.dalmeria.inevent.R.color.text ) );

        tabs.setSelectedIndicatorColors( getResources().getColor( R.color.tabStripColor ) );
        tabs.setFittingChildren(true);


		tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
		// Each tab uses the tab_networking layout, titled with the page title in upper case.
		tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {
			@Override
			public View inflate(final int position) {
				View customTabView = getActivity().getLayoutInflater().inflate(R.layout.tab_networking, null);
				TextView title = (TextView) customTabView.findViewById(R.id.tabTitle);
				title.setText(adapter.getPageTitle(position).toString().toUpperCase());
				return customTabView;
			}

			@Override
			public void newTabSelected(List<View> customTabView, int position) {
			}
		});
		tabs.setToolbar(mainActivity.getToolbar());


		tabs.setViewPager( pager, getActivity() );
		// Index 1 is the people tab in the pager adapter's array, so the screen opens on the
		// attendee list.
		pager.setCurrentItem(1); // People!
		// Replays a refreshAll that arrived before the pager adapter existed.
		if (refresh){
			refreshAll();
		}
	}

	private Event			event;
	private Person 		  	user;
	private Dao<PersonChat,Integer> personChatDao;
	private Dao<PersonEvent,Integer> personEventDao;
	private Dao<Person,Integer> personDao;
	private DatabaseHelper	dh;
	private GlobalContents globalContents;

	/**
	 * Caches for the search; filled when search opens and cleared when it closes, so each new
	 * search session reads the database again.
	 */
	private List<PersonChat> oldChatList = null;
	private List<Person> oldPeopleList = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.people_old, menu);
		
		MenuItem searchItem = menu.findItem(R.id.item_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The search views are found in rootView, so the fragment's view must exist when the menu
        // is created.
        final TextView textSearchPlaceholder = (TextView) rootView.findViewById(R.id.textSearchPlaceholder);
        final View layoutPages = rootView.findViewById(R.id.layoutPages);
		final View layoutSearch = rootView.findViewById(R.id.layoutSearch);
		// The search list is found by its view tag, not by an id.
		final HeaderListView listSearch = (HeaderListView) rootView.findViewWithTag("listSearch");

		final NetworkingSearchAdapter searchAdapter = new NetworkingSearchAdapter(getActivity());

		listSearch.setAdapter(searchAdapter);



		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
				layoutPages.setVisibility(View.VISIBLE);
				layoutSearch.setVisibility(View.GONE);
				oldChatList = null;
				oldPeopleList = null;
                // Returning false lets SearchView also run its default close behavior after the
                // layouts are switched back.
                return false;
            }
		});
		
		searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				layoutPages.setVisibility(View.GONE);
				layoutSearch.setVisibility(View.VISIBLE);
				textSearchPlaceholder.setVisibility(View.VISIBLE);
				listSearch.setVisibility(View.GONE);


				// Reopening search without closing it reuses the cached lists; both are queried
				// again if either is null.
				if (oldChatList == null || oldPeopleList == null) {
					try {
						// PrepareQuery for DataBase Search...
						QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
						Where<PersonChat, Integer> where = queryBd.where();
						where.eq("event_id", event.getEventID());
						queryBd.setWhere(where);
						queryBd.orderBy("date", false);

						oldChatList = queryBd.query();


						// Prepare a Join Query...
						QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
						personEventQb.where().eq("event_id", event.getEventID());


						QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();
						// Unlike the favorites query, no favorite filter: every person with a
						// PersonEvent row for this event, ordered by name.
						personQb.orderBy("name", true);
						personQb.join(personEventQb);

						PreparedQuery<Person> peopleQuery = personQb.prepare();
						oldPeopleList = personDao.query(peopleQuery);

					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// If a query threw, the matching list may still be null when it reaches the
				// adapter.
				searchAdapter.setChatList(oldChatList);
				searchAdapter.setPeopleList(oldPeopleList);

            }
		});
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		
			@Override
			public boolean onQueryTextSubmit(String query) {
				GlobalContents.dismissKeyboard(mainActivity);
				// Returning true marks the submit as handled; searching already happens while
				// typing.
				return true;
			}
		
			@Override
			public boolean onQueryTextChange(String newText) {
				String text = newText;

				// Any text is lowercased before filtering, e.g. "Ana" becomes "ana"; empty text
				// shows the placeholder instead of results.
				if (text.length() > 0 ) {
		            text = text.toLowerCase();


					searchAdapter.setSearchFilter(text);

                    textSearchPlaceholder.setVisibility(View.GONE);
                    listSearch.setVisibility(View.VISIBLE);

				}else{
                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                   listSearch.setVisibility(View.GONE);
                }

				return true;
			}
		});
		
		
		super.onCreateOptionsMenu(menu, inflater);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true reports the refresh item as handled; other items go to the superclass.
		boolean flag = true;

	    switch ( item.getItemId() ) {
	        case R.id.action_refresh:
	            refreshAll();
	            break;
	        default:
	            flag = super.onOptionsItemSelected(item);
	    }

	    return flag;
	}
	
	
	/**
	 * Fixed pager of three tabs; refresh casts entries by index, so the order chat, people,
	 * favorites must match the array.
	 */
	public class NetworkingPagerAdapter extends FragmentPagerAdapter {
		
		private String[] titles;
		private Fragment[] fragments;

		public NetworkingPagerAdapter( FragmentManager fm ) {
			super(fm);
			// Tab fragments are created once with the adapter; instantiateItem replaces these
			// entries with the instances the fragment manager actually shows.
			fragments = new Fragment[3];
			fragments[0] = new ChatListFragment();
			fragments[1] = new PersonListFragment();
			fragments[2] = new FavoriteListFragment();

			titles = new String[3];
			titles[0] = getString(R.string.ChatList);
			titles[1] = getString(R.string.PeopleList);
			titles[2] = getString(R.string.FavoriteList);
		}

		/**
		 * Each onRefresh starts a server request; a tab without a view throws
		 * NullPointerException, which refreshAll catches.
		 */
		public void refresh(){
			 ((ChatListFragment) fragments[0]).onRefresh();
			 ((PersonListFragment) fragments[1]).onRefresh();
			 ((FavoriteListFragment) fragments[2]).onRefresh();
			 
		}

		@Override
		public int getCount () {
			// Tab count follows the titles array, three entries.
			return	titles.length;
		}

		@Override
		public Fragment getItem( int position ) {
			
			// Returns the stored instance at this index; position must be 0 to 2.
			return	fragments[ position ];
		}

		// After the screen is recreated, the pager shows the restored tabs without calling
		// getItem; refresh then works on those.
		@Override
		public Object instantiateItem( ViewGroup container, int position ) {
			return	fragments[ position ] = (Fragment) super.instantiateItem( container, position );
		}

		@Override
		public CharSequence getPageTitle( int position ) {
			// Titles are resolved from string resources in the constructor; the custom tab
			// inflater upper-cases them.
			return	titles[ position ];
		}
	}
}
