package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SpeakersFragment.
 */
public class SpeakersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/** The root view of the {@link SpeakersFragment} fragment. */
	private View rootView = null;

	/** The main activity. */
	private ToolbarActivity mainActivity = null;

	/** The local database helper. */
	private DatabaseHelper dh;

	/** The global contents. */
	private GlobalContents globalContents;

	/** The current event. */
	private Event event;

	/** The speaker list view. */
	private ListView listView;

	/** The adapter for the speaker list. */
	private SpeakerAdapter adapter;

	private Dao<Speaker, Integer> speakerDao;
	private Dao<Lecture, Integer> lectureDao;

	/** Pull to refresh control. */
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

	private Handler handler;
	
	/** The speaker list. */
	private List<Speaker> speakerList = new ArrayList<Speaker>();

	/** The search query for speakers. */
	private String query = new String("");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(getActivity());
		globalContents = GlobalContents.getGlobalContents(getActivity());
		event = globalContents.getCurrentEvent();
		try {
			speakerDao = dh.getSpeakerDao();
			lectureDao = dh.getLectureDao();
			// Loads speakers from the local database before the view exists, so onCreateView can
			// show the cached list at once.
			event.populateSpeakers(dh);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (globalContents == null) {
			globalContents = GlobalContents.getGlobalContents(getActivity());
		}

		mainActivity = (ToolbarActivity) getActivity();
		mainActivity.getSupportActionBar().setTitle(R.string.Speaker);

		rootView = inflater.inflate(R.layout.fragment_people, container, false);

		listView = (ListView) rootView.findViewById(R.id.listView);

		// Setup the Swipe to Refresh action.
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		mPullToRefreshLayout.setScrollView(listView);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		mainActivity.setEmptyText(getString(R.string.noSpeakers));

		// The adapter starts with the same list object as the event.
		speakerList = event.getSpeakers();
		adapter = new SpeakerAdapter(speakerList, mainActivity);
		listView.setAdapter(adapter);

		int len = speakerList != null ? speakerList.size() : 0;
		// With no cached speakers, a server load starts. Posting it with a 250 ms delay makes it
		// run after this method returns.
		if (len == 0) {
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					onRefresh();
				}
			}, 250);
			
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
				// The ID comes from the row's ViewHolder, not from the position. It therefore
				// follows whatever list the adapter currently shows, filtered or not.
				int speakerID = ((SpeakerAdapter.ViewHolder) v.getTag()).speaker.getSpeakerID();
				Intent intent = new Intent(mainActivity, SpeakerActivity.class);
				intent.putExtra("speakerID", speakerID);
				mainActivity.startActivity(intent);

				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		return rootView;
	}

	/**
	 * Query for speaker using the text search on the name and headline. 
	 */
	private void queryForSpeaker() {
		int len = speakerList != null ? speakerList.size() : 0;
		// With no speakers there is nothing to filter, and the adapter is left unchanged.
		if (len > 0) {
			List<Speaker> curatedSpeakerList = new ArrayList<Speaker>();
			// Matching is a case-insensitive substring test on name or headline. For example,
			// "ana" matches "Mariana". An empty query matches everyone.
			query = query.toLowerCase();
			for (Speaker speaker : speakerList) {
				if (speaker.getName().toLowerCase().contains(query) ||
						speaker.getHeadline().toLowerCase().contains(query)) {
					// Name or headline matches.
					curatedSpeakerList.add(speaker);
				}
			}
			// Only the adapter gets the filtered list. speakerList stays whole, so clearing the
			// query restores every speaker.
			adapter.setDataSet(curatedSpeakerList);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.people, menu);
		MenuItem searchItem = menu.findItem(R.id.item_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String text) {
				query = text;
				queryForSpeaker();
				// Dismiss the keyboard on the phone after the search.  
				GlobalContents.dismissKeyboard(mainActivity);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String text) {
				query = text;
				queryForSpeaker();
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean runSuper = true;

		switch (item.getItemId()) {
		case R.id.action_refresh:
			new LoadSpeakers();
			runSuper = false;
			break;
		default:
			runSuper = true;
		}
		// Refresh is handled here. Every other item is passed to super.
		return runSuper ? super.onOptionsItemSelected(item) : true;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		new LoadSpeakers();
	}

	/**
	 * Load speaker from the server.
	 */
	class LoadSpeakers implements Delegate {
		public LoadSpeakers() {
			mPullToRefreshLayout.setRefreshing(true);
			// Hides any earlier unavailable-content notice before the new request starts.
			mainActivity.unavailableContentHandler.dismiss();
			Speaker.find(globalContents.getAuthenticatedUser().getTokenID(),
					String.valueOf(globalContents.getCurrentEvent().getEventID()), new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
				JSONObject result, String type) {

			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					// Parsing and database writes run off the UI thread. The spinner is stopped in
					// onPostExecute.
					new LoadSpeakersAsync(result).execute("");
					break;
				default:
					mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
					// On failure the spinner must be stopped here, because no background task will
					// run.
					mPullToRefreshLayout.setRefreshing(false);
					break;
				}
			} else {
				// There is no network available.
				mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
				mPullToRefreshLayout.setRefreshing(false);
			}

		}

		/**
		 * Load speaker on the background. Prevent the UI thread from being blocked
		 * while the app waits for the local database to be updated with the new content.
		 */
		class LoadSpeakersAsync extends AsyncTask<String, String, String> {

			private JSONObject result;
			// The list shown after this load: the current one until the new list is made.
			private List<Speaker> loaded = speakerList;

			public LoadSpeakersAsync(JSONObject result) {
				this.result = result;
			}

			@Override
			protected String doInBackground(String... arg0) {

				try {
					// The new list is filled on the background thread. speakerList, which a
					// search reads on the UI thread, is replaced in onPostExecute.
					JSONArray speakerArray = this.result.getJSONArray("data");
					int len = speakerArray.length();

					// Create a new speaker list.
					loaded = new ArrayList<Speaker>();

					for (int i = 0; i < len; i++) {
						Speaker speaker = new Speaker(speakerArray.getJSONObject(i));

						try {
							// Update the local database with the speaker.
							speakerDao.createOrUpdate(speaker);
							// Bind the speaker's stored lectures to the speaker.
							JSONArray activities = speakerArray.getJSONObject(i).getJSONArray("activities");
							for (int j = 0; j < activities.length(); j++) {
								// A missing activityID reads as 0. Only lectures already stored
								// locally are bound, and the others are skipped.
								Lecture lecture = lectureDao.queryForId(activities.getJSONObject(j).optInt("activityID", 0));
								if(lecture != null){
									speaker.bindLecture(lecture, mainActivity);
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}

						// Create the relation between the speaker and the current event.
						speaker.bindEvent(event, mainActivity);
						loaded.add(speaker);
					}

					// The event is saved once, after all speakers are bound.
					event.saveToBD(mainActivity);
					publishProgress();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread. Zero speakers shows the no-content notice, but the
				// adapter still gets the empty list. A search still typed filters the new list.
				speakerList = loaded;
				if (speakerList.size() == 0) {
					mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
				}
				adapter.setDataSet(speakerList);
				queryForSpeaker();
				mPullToRefreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int callID, int postition) {  }

		@Override
		public Context getContext() {
			return mainActivity;
		};

		@Override
		public DefAPI getAPI() {
			return null;
		}
	}
}
