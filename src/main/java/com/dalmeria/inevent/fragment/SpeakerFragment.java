/*
 * Shows one speaker's profile, read from the local database by ID, with social profile links, a
 * picture or drawn initials, and a list of the speaker's lectures fetched from the server. The ID
 * arrives through setArguments and is kept across recreation in the instance-state bundle under
 * "speakerID". onCreateView loads the speaker, fills the views, then starts a LoadSpeakerLectures
 * request; its callback stores each lecture in the database and hands the list to the adapter.
 * Pull-to-refresh and the refresh menu item both start a fresh request, and tapping a lecture
 * makes it the current lecture in GlobalContents and opens LectureActivity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SpeakerLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.InitialsDrawer;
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
 * The Class SpeakerFragment.
 */
@SuppressLint("DefaultLocale")
public class SpeakerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/** The root view of the {@link SpeakerFragment} fragment. */
	private View rootView = null;

	/** The main activity. */
	private ActionBarActivity mainActivity = null;

	/** The local database helper. */
	private DatabaseHelper dh;

	/** The global contents. */
	private GlobalContents globalContents;

	/**
	 * Defaults to -1 when neither the arguments nor the saved state carry the "speakerID" key.
	 */
	private int speakerID;

	/**
	 * Read from the database in onCreateView; the views and LoadSpeakerLectures read it, so it has
	 * to be set before a request starts.
	 */
	private Speaker speaker;

	/**
	 * Both DAOs come from dh in onCreateView; lectureDao is used later by the request callback to
	 * store fetched lectures.
	 */
	private Dao<Speaker, Integer> speakerDao;
	private Dao<Lecture, Integer> lectureDao;

	/** The adapter for the speaker's lecture list. */
	private SpeakerLecturesAdapter adapter;

	/** The lecture list view. */
	private ListView lecturesListView;

	/**
	 * Its spinner is switched on when a request starts and off when the callback arrives.
	 */
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

	/**
	 * These two views are toggled in opposite directions: an empty result shows layoutNoLectures
	 * and hides activities, and any other result does the reverse.
	 */
	private View layoutNoLectures;
	private View activities;

	/**
	 * Reads the ID as soon as the arguments are set, so the field is ready before onCreateView;
	 * getInt is called directly on the bundle.
	 */
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		speakerID = bundle.getInt("speakerID", -1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Without this, a recreated fragment would lose the ID, because onCreateView restores
		// speakerID only from this bundle.
		savedInstanceState.putInt("speakerID", speakerID);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
		dh = ContentHelper.getDbHelper(getActivity());
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A restored ID overrides the one taken from setArguments.
		if (savedInstanceState != null) {
			speakerID = savedInstanceState.getInt("speakerID", -1);
		}
		try {
			speakerDao = dh.getSpeakerDao();
			lectureDao = dh.getLectureDao();
			speaker = speakerDao.queryForId(speakerID);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		globalContents = GlobalContents.getGlobalContents(getActivity());
		mainActivity = (ActionBarActivity) getActivity();
		mainActivity.getSupportActionBar().setTitle(speaker.getName());

		rootView = inflater.inflate(R.layout.fragment_speaker, container, false);

		TextView speakerName = (TextView) rootView.findViewById(R.id.textSpeakerName);
		ImageView speakerPicture = (ImageView) rootView.findViewById(R.id.imageSpeakerPicture);
		TextView speakerHeadline = (TextView) rootView.findViewById(R.id.textSpeakerHeadline);
		TextView speakerDescription = (TextView) rootView.findViewById(R.id.textSpeakerDescription);

		View socialNetwork = rootView.findViewById(R.id.socialNetwork);
		View facebookProfile = rootView.findViewById(R.id.facebookProfile);
		View linkedInProfile = rootView.findViewById(R.id.linkedInProfile);
		View twitterProfile = rootView.findViewById(R.id.twitterProfile);

		TextView facebookID = (TextView) rootView.findViewById(R.id.facebookID);
		TextView linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);
		TextView twitterID = (TextView) rootView.findViewById(R.id.twitterID);

		activities = rootView.findViewById(R.id.activities);

		// Each network follows the same rule: a non-empty ID gets its text and a click handler,
		// and an empty ID hides that row.
		if (!speaker.getFacebook().equals("")) {
			facebookID.setText(speaker.getFacebook());
			facebookProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					try {
						// Start the official Facebook app to view this page.
						mainActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + speaker.getFacebook()));
					} catch (Exception e) {
						// Start the generic web link for Facebook if the app 
						// is not available.
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://facebook.com/profile.php?id=" + speaker.getFacebook()));
					}
					startActivity(intent);
				}
			});
		} else {
			// Speaker has no Facebook ID, so hide the Facebook option.
			facebookProfile.setVisibility(View.GONE);
		}

		if (!speaker.getLinkedIn().equals("")) {
			linkedInID.setText(speaker.getLinkedIn());
			linkedInProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					try {
						// Start the official Linked In app to view this profile.
						mainActivity.getPackageManager().getPackageInfo("com.linkedin.android", 0);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://profile/" + speaker.getLinkedIn()));
					} catch (Exception e) {
						// Start the generic web link for Linked In if the app 
						// is not available.
						intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.linkedin.com/profile/view?id=" + speaker.getLinkedIn()));
					}
					startActivity(intent);
				}
			});
		} else {
			// Speaker has no Linked In ID, so hide the Linked In option 
			linkedInProfile.setVisibility(View.GONE);
		}

		if (!speaker.getTwitter().equals("")) {
			twitterID.setText(speaker.getTwitter());
			twitterProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent;
					try {
						// Start the official Twitter app to view this profile.
						mainActivity.getPackageManager().getPackageInfo("com.twitter.android", 0);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + speaker.getTwitter()));
						// The new-task flag is added only on the app path, not for the web link.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					} catch (Exception e) {
						// Start the generic web link for Twitter if the app 
						// is not available.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + speaker.getTwitter()));
					}
					startActivity(intent);
				}
			});
		} else {
			// Speaker has no Twitter ID, so hide the Twitter option 
			twitterProfile.setVisibility(View.GONE);
		}

		// The section header is hidden only when all three IDs are empty.
		if (speaker.getFacebook().equals("") && speaker.getLinkedIn().equals("") && speaker.getTwitter().equals("")) {
			// Speaker has no social network option, so hide the title.
			socialNetwork.setVisibility(View.GONE);
		}

		// Setup the Swipe to Refresh action.
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		// The fragment is its own listener, so a swipe calls onRefresh, which starts a new lecture
		// request.
		mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

		layoutNoLectures = rootView.findViewById(R.id.layoutNoLectures);
		lecturesListView = (ListView) rootView.findViewById(R.id.lecturesListView);
		adapter = new SpeakerLecturesAdapter(getActivity());
		lecturesListView.setAdapter(adapter);

		speakerName.setText(speaker.getName());
		// A non-empty image value goes to the shared image loader; otherwise a bitmap of initials
		// is drawn from the speaker's name.
		if (!speaker.getImage().equals("")) {
			GlobalContents.getGlobalContents(mainActivity).getImageLoader(speaker.getImage(), speakerPicture);
		} else {
			speakerPicture.setImageBitmap(InitialsDrawer.draw(getActivity(), speaker.getName()));
		}
		speakerHeadline.setText(speaker.getHeadline());
		speakerDescription.setText(speaker.getDescription());

		// The text is still set above; an empty description only hides the view.
		if (speaker.getDescription().equals("")) {
			speakerDescription.setVisibility(View.GONE);
		}

		// The constructor starts the request itself, so this must come after the refresh layout,
		// adapter and both visibility views are assigned, because the constructor and the callback
		// use them. The object is not stored here; the request gets it through new DefAPI(this).
		new LoadSpeakerLectures();
		lecturesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Lecture lecture = adapter.getItem(position);
				globalContents.setCurrentLecture(lecture);
				Intent intent = new Intent(mainActivity, LectureActivity.class);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the menu so only the refresh menu is shown for this fragment.
		if (menu.hasVisibleItems()) {
			menu.clear();
		}
		inflater.inflate(R.menu.refresh, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones not handled here, so the item is never
		// passed to super.
		switch (item.getItemId()) {
		case R.id.action_refresh:
			onRefresh();
			break;
		}
		return true;
	}

	@Override
	public void onRefresh() {
		new LoadSpeakerLectures();
	}

	/**
	 * Delegate for one lecture request; a new instance is made for each load.
	 */
	private class LoadSpeakerLectures implements Delegate {

		public LoadSpeakerLectures () {
			mPullToRefreshLayout.setRefreshing(true);
			// The request is authorised with the signed-in user's token.
			speaker.findLectures(globalContents.getAuthenticatedUser().getTokenID(), new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
				JSONObject result, String type) {

			// The spinner stops first, so it turns off on every outcome: no internet, any status
			// code, or a JSON error.
			mPullToRefreshLayout.setRefreshing(false);

			if (hasInternet) {
				// Only status 200 is handled; any other status, or no internet, leaves the list
				// and visibility as they were.
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						List<Lecture> lectureList = new ArrayList<Lecture>();
						JSONArray lectureArray = result.getJSONArray("data");
						
						// A zero-length data array shows the no-lectures notice; the loop below
						// then adds nothing and the adapter receives an empty list.
						if (lectureArray.length() == 0) {
							layoutNoLectures.setVisibility(View.VISIBLE);
							activities.setVisibility(View.GONE);
						} else {
							layoutNoLectures.setVisibility(View.GONE);
							activities.setVisibility(View.VISIBLE);
						}
						
						for(int i = 0; i < lectureArray.length(); i++){
							// Each lecture is stored with createOrUpdate and then added to the
							// list even if storing fails, so the list keeps the server's order.
							Lecture lecture = new Lecture(lectureArray.getJSONObject(i));
							try {
								lectureDao.createOrUpdate(lecture);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							lectureList.add(lecture);
						}
						// The adapter gets the new list and is set on the list view again.
						adapter.updateDataSet(lectureList);
						lecturesListView.setAdapter(adapter);
					}catch (JSONException e) {   }
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int callID, int postition) {  }

		@Override
		public Context getContext() {
			// Gives the network layer the hosting activity as its context.
			return mainActivity;
		};

		@Override
		public DefAPI getAPI() {
			// This delegate supplies no API object of its own.
			return null;
		}
	}

}
