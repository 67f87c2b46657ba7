/*
 * Shows the current event's lectures in a pager with one tab per day, and lets staff select, edit
 * and delete them. LoadSchedule does each load: it reads the lectures from the local ORMLite cache
 * on a background thread, or fetches them through DefAPI when the cache is empty or a refresh is
 * requested, or filters the in-memory list for a search. Every path ends in resumeLoader, which
 * groups the lectures by day and gives SchedulePagerAdapter one ScheduleDayFragment per group.
 * Each day page carries only activity IDs and reloads its lectures from the database by those IDs.
 * A page's refresh reaches this fragment through the instance registered in GlobalContents and
 * rebuilds every page.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureNewActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.HasScheduleActivity;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.helper.Util;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewButton;
import com.dalmeria.view.SlidingTabLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host fragment for the day pages; the activity it is attached to must implement
 * HasScheduleActivity, because both fragments cast getActivity() to that type.
 */
public class ScheduleFragment extends Fragment {

	private HasScheduleActivity mainActivity = null;
	private GlobalContents globalContents;
	private UnavailableContent unavailableContentHandler;

	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;

	/**
	 * Holds the last full load, from the cache or the network, and is the list that searches
	 * filter; it is null before the first load finishes and after a forced refresh clears it.
	 */
	private List<Lecture> lectureList;

	private View rootView;
	private SlidingTabLayout tabs;
	private MViewPager pager;
	private SchedulePagerAdapter adapter;
	/**
	 * These two views are cross-faded: the loading layout shows while a LoadSchedule runs, and the
	 * container returns once pages are built or an error view is shown.
	 */
	private View scheduleContainer, loadingScheduleLayout;
	/**
	 * Read once when the view is created; it decides which options menu is inflated.
	 */
	private Person user;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this flag onCreateOptionsMenu is never called and the search and refresh items
		// do not appear.
		setHasOptionsMenu(true);
		// Registering this instance is what lets ScheduleDayFragment.onRefresh find it through
		// getNewScheduleFragment.
		GlobalContents.setNewScheduleFragment(this);

		// The DAO is fetched once here; if that throws, the exception is only printed and
		// lectureDao stays null.
		dh = ContentHelper.getDbHelper(getActivity());
		try {
			lectureDao = dh.getLectureDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast throws ClassCastException if the host activity does not implement
		// HasScheduleActivity.
		mainActivity = (HasScheduleActivity) getActivity();
		mainActivity.getSupportActionBar().setTitle(R.string.Schedule);

		globalContents = GlobalContents.getGlobalContents(mainActivity);
		user = globalContents.getAuthenticatedUser();

		rootView = inflater.inflate(R.layout.fragment_new_schedule, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		View layoutEmpty = rootView.findViewById(R.id.layoutEmpty);
		TextView textEmptyText = (TextView) rootView.findViewById(R.id.textEmptyText);
		View layoutNoNetwork = rootView.findViewById(R.id.layoutNoNetwork);

		textEmptyText.setText(R.string.noActivities);

		// The handler owns the empty and no-network layouts; each cache load dismisses it, and a
		// network load shows it when the data is empty or the request fails.
		unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

		tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
		pager = (MViewPager) rootView.findViewById(R.id.pager);
		// The adapter starts with an empty list, so the pager has no pages until resumeLoader
		// installs the first day fragments.
		adapter = new SchedulePagerAdapter(getChildFragmentManager(), new ArrayList<ScheduleDayFragment>());
		pager.setAdapter(adapter);
		scheduleContainer = rootView.findViewById(R.id.scheduleContainer);
		loadingScheduleLayout = rootView.findViewById(R.id.loadingScheduleLayout);

		// The first load always tries the cache, and goes to the network only if the cache holds
		// nothing for this event.
		new LoadSchedule(true);
	}

	/**
	 * Public entry point for day pages; they pass false so that the cache is skipped and the
	 * network is used.
	 */
	public void loadSchedule(boolean fromCache)
	{
		new LoadSchedule(fromCache);
	}

	/**
	 * Each instance runs a single load, which starts in its constructor; as a Delegate it receives
	 * the DefAPI response in requestResults.
	 */
	private class LoadSchedule implements Delegate {

		/**
		 * The event and the person are captured when the load starts; the response handler reads
		 * the current event again from globalContents when it deletes old rows.
		 */
		private Event currentEvent;
		private Person currentPerson;

		public LoadSchedule(final boolean fromCache)
		{
			// The loading layout appears before any background work, so the user sees progress
			// while the query or the request runs.
			Util.fadeOut(scheduleContainer, 100);
			Util.fadeIn(loadingScheduleLayout, 100);
			unavailableContentHandler.dismiss();

			currentPerson = globalContents.getAuthenticatedUser();
			currentEvent = globalContents.getCurrentEvent();

			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					if (fromCache)
					{
						try
						{
							// The cache query keeps rows whose eventID matches the current event
							// and orders them by dateBegin ascending; splitInDays and the
							// current-day choice rely on that order.
							QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao
									.queryBuilder();
							Where<Lecture, Integer> lectureWhere = lectureBuilder.where();
							lectureWhere.eq("eventID", String.valueOf(currentEvent.getEventID()));
							lectureBuilder.setWhere(lectureWhere);
							lectureBuilder.orderBy("dateBegin", true);
							lectureList = lectureBuilder.query();
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					}
					else
					{
						// Clearing the list makes onPostExecute always go to the network; a search
						// made while this load runs finds nothing.
						lectureList = null;
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					// An empty cache leads to the API: a signed-in user's token selects that
					// person's activities, and otherwise the event's general activity list is
					// requested.
					if (lectureList == null || lectureList.size() == 0) {
						if (currentPerson != null)
						{
							currentEvent.getActivitiesForPerson(currentPerson.getTokenID(), false, new DefAPI(LoadSchedule.this));
						}
						else
						{
							currentEvent.getActivities(false, new DefAPI(LoadSchedule.this));
						}
					} else {
						resumeLoader(lectureList);
					}
				}
			}.execute();
		}

		/**
		 * Search path: it makes no query and no request, and filters lectureList by a
		 * case-insensitive substring match on name or description, so "keynote" matches a lecture
		 * named "Opening KEYNOTE".
		 */
		public LoadSchedule(String query)
		{
			Util.fadeOut(scheduleContainer, 100);
			Util.fadeIn(loadingScheduleLayout, 100);
			query = query.toLowerCase();
			if (lectureList != null)
			{
				List<Lecture> queriedLectures = new ArrayList<Lecture>();
				for (Lecture lecture : lectureList)
				{
					if (lecture.getName().toLowerCase().contains(query) || lecture.getDescription().toLowerCase().contains(query))
					{
						queriedLectures.add(lecture);
					}
				}

				resumeLoader(queriedLectures);
			}
			else
			{
				// With nothing loaded yet, the search shows zero pages.
				resumeLoader(new ArrayList<Lecture>());
			}
		}

		/**
		 * The parameter shadows the lectureList field, so this renders whatever list it is given,
		 * for example a search result, and leaves the field as it is.
		 */
		private void resumeLoader(final List<Lecture> lectureList)
		{
			new AsyncTask<String, String, String>() {

				private int currentDay;
				private View[] tabDays;

				private List<ScheduleDayFragment> fragmentList = new ArrayList<ScheduleDayFragment>();

				@Override
				protected String doInBackground(String... params)
				{
					// Grouping and building the fragments run on the background thread; only the
					// adapter and the tabs are touched in onPostExecute.
					Vector<List<Lecture>> lecturesInDays = splitInDays(lectureList);
					currentDay = 0;

					int counter = 0;
					for (List<Lecture> lectures : lecturesInDays)
					{
						ArrayList<Integer> listForDay = new ArrayList<Integer>();
						for (Lecture lecture : lectures)
						{
							// Only activity IDs go into each page's arguments, and the page
							// reloads full lectures from the database, so the Bundle holds plain
							// integers.
							listForDay.add(lecture.getActivityID());
						}

						if (lectures.size() > 0)
						{
							Calendar dateBegin = new GregorianCalendar();
							// dateBegin holds epoch seconds as a string and is multiplied by 1000
							// to get milliseconds: "1400000000" becomes 1400000000000.
							dateBegin.setTime(new Timestamp(Long.parseLong(lectures.get(0).getDateBegin()) * 1000L));
							dateBegin.setTimeZone(TimeZone.getDefault());

							Calendar now = new GregorianCalendar();
							dateBegin.setTimeZone(TimeZone.getDefault());

							// Groups come in ascending order, so this ends on the latest group
							// whose first lecture starts on or before today's date. If none does,
							// currentDay stays 0.
							if (dateBegin.get(Calendar.YEAR) * 1000 + dateBegin.get(Calendar.DAY_OF_YEAR) <= now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR))
							{
								// The key year*1000 + dayOfYear orders whole days, because
								// dayOfYear never exceeds 366: day 366 of year Y gives Y*1000+366,
								// which is below (Y+1)*1000+1.
								currentDay = counter;
							}
						}

						ScheduleDayFragment scheduleDayFragment = new ScheduleDayFragment();
						Bundle inArgs = new Bundle();
						// This key is the one ScheduleDayFragment.onCreate reads from its
						// arguments.
						inArgs.putIntegerArrayList("lectureList", listForDay);
						scheduleDayFragment.setArguments(inArgs);

						fragmentList.add(scheduleDayFragment);
						counter++;
					}

					// One tab view is built per group, in the same order as fragmentList, so tab i
					// and page i show the same day.
					tabDays = getDays(lecturesInDays);
					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);

					// setFragmentList calls notifyDataSetChanged, and because every fragment is
					// new, getItemPosition returns POSITION_NONE for the old ones and the pager
					// replaces them all.
					adapter.setFragmentList(fragmentList);
					pager.invalidate();
					tabs.setBackgroundColor(getResources().getColor(R.color.actionBarBackground));
					tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tabStripColor));
					tabs.setFittingChildren(true);
					tabs.setTabType(SlidingTabLayout.TabType.CUSTOM);
					// The custom inflater hands back the views built in the background, indexed by
					// position; tabDays and the adapter's list both come from lecturesInDays, so
					// their lengths match.
					tabs.setCustomTabViewInflater(new SlidingTabLayout.CustomTabViewInflater() {

						@SuppressWarnings("unused")
						private int titleColor = getResources().getColor(R.color.tabTextColor);

						@SuppressWarnings("unused")
						public int adjustAlpha(int color, float factor) {
							final int alpha = Math.round(Color.alpha(color) * factor);
							final int red = Color.red(color);
							final int green = Color.green(color);
							final int blue = Color.blue(color);
							return Color.argb(alpha, red, green, blue);
						}

						@Override
						public View inflate(int position)
						{
							return tabDays[position];
						}

						@Override
						public void newTabSelected(List<View> tabs, int selectedPos)
						{

						}
					});
					// The tabs are attached only after the adapter holds the new pages, so one tab
					// is built for each current page.
					tabs.setViewPager(pager, getActivity());

					// Index 0 is already the pager's first page, so the pager moves only when a
					// later day matched today.
					if (currentDay != 0) {
						pager.setCurrentItem(currentDay);
					}
					
					Util.fadeIn(scheduleContainer, 100);
					Util.fadeOut(loadingScheduleLayout, 100);
				}
			}.execute();
		}

		// Groups the lectures, ordered by start, into one list per calendar day
		private Vector<List<Lecture>> splitInDays(List<Lecture> lectures)
		{
			Vector<List<Lecture>> lecturesInDays;
			// An empty input gives an empty vector, and the pager then has zero pages and zero
			// tabs.
			if (lectures.size() == 0) {
				lecturesInDays = new Vector<List<Lecture>>();

			} else {
				lecturesInDays = new Vector<List<Lecture>>();
				// Starting from the first lecture's own date makes the first iteration take the
				// else branch with day 0.
				Date previousLecture = new Date(Long.parseLong(lectures.get(0).getDateBegin()) * 1000L);
				int size = lectures.size();
				int day = 0;

				SimpleDateFormat formatToCheck = new SimpleDateFormat("dd/MM");
				formatToCheck.setTimeZone(TimeZone.getTimeZone("GMT-3:00"));

				for (int i = 0; i < size; i++)
				{
					Date toCheck = new Date(Long.parseLong(lectures.get(i).getDateBegin()) * 1000L);
					if (!formatToCheck.format(toCheck).equals(formatToCheck.format(previousLecture)))
					{
						previousLecture = toCheck;
						// The index of the new group always equals the vector's size before the
						// add, so day stays equal to the last group's index.
						day++;

						List<Lecture> thatDay = new ArrayList<Lecture>();
						thatDay.add(lectures.get(i));
						lecturesInDays.add(thatDay);
					}
					else
					{
						// get(day) throws only when group 0 does not exist yet, on the first
						// lecture; the catch then appends an empty group, and finally adds the
						// lecture to it. Trace: i=0 throws, creates group 0 and adds; a later
						// lecture on the same day finds group 0 and adds; a new day appends group
						// 1.
						try
						{
							lecturesInDays.get(day);
						} catch (IndexOutOfBoundsException e)
						{
							List<Lecture> thatDay = new ArrayList<Lecture>();
							lecturesInDays.add(thatDay);
						} finally
						{
							lecturesInDays.get(day).add(lectures.get(i));
						}
					}
				}
			}

			return lecturesInDays;
		}

		/**
		 * Labels each group from the start of its first lecture in the device's zone and locale;
		 * get(0) is always valid, because splitInDays never leaves a group empty.
		 */
		private View[] getDays(Vector<List<Lecture>> days)
		{
			int size = days.size();
			View[] tabViews = new View[size];
			for (int i = 0; i < size; i++)
			{
				Timestamp timestamp = new Timestamp(Long.parseLong(days.get(i).get(0).getDateBegin()) * 1000L);
				Calendar date = new GregorianCalendar();
				date.setTime(timestamp);
				date.setTimeZone(TimeZone.getDefault());

				tabViews[i] = mainActivity.getLayoutInflater().inflate(R.layout.adapter_schedule_title, null);
				TextView dayText = (TextView) tabViews[i].findViewById(R.id.dayText);
				TextView dayNumber = (TextView) tabViews[i].findViewById(R.id.dayNumber);
				// The weekday is the default locale's short name in upper case, above the day and
				// month.
				dayText.setText(new SimpleDateFormat("EEE").format(date.getTime()).toUpperCase());
				dayNumber.setText(new SimpleDateFormat("dd/MM").format(date.getTime()));
			}

			return tabViews;
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
					case 200:
						try {
							// All cached rows for the event are deleted before the JSON is parsed,
							// so a parse failure leaves the cache for this event empty.
							DeleteBuilder<Lecture, Integer> lectureBuilder = lectureDao.deleteBuilder();
							Where<Lecture, Integer> lectureWhere = lectureBuilder.where();
							lectureWhere.eq("eventID", String.valueOf(globalContents.getCurrentEvent().getEventID()));
							lectureBuilder.setWhere(lectureWhere);
							lectureBuilder.delete();

							// A missing "data" array raises JSONException and the no-network view
							// is shown.
							JSONArray jsonArray = result.getJSONArray("data");
							int length = jsonArray.length();
							// Zero lectures shows the no-content view instead of building pages.
							if (length == 0)
							{
								unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
								Util.fadeIn(scheduleContainer, 100);
								Util.fadeOut(loadingScheduleLayout, 100);
							}
							else
							{
								List<Lecture> lectures = new ArrayList<Lecture>();
								for (int i = 0; i < length; i++) {
									Lecture oneLecture = new Lecture(jsonArray.getJSONObject(i));
									lectures.add(oneLecture);
									try {
										// Each lecture is saved as it is parsed; a failed save is
										// only printed and the lecture is still shown.
										lectureDao.createOrUpdate(oneLecture);
									} catch (SQLException e) {
										e.printStackTrace();
									}
									// dateEnd is in epoch seconds as well; an alarm is set only
									// for lectures whose end is still ahead of the current time,
									// and it fires at that end time.
									long endTimeToCheck = Long.parseLong(oneLecture.getDateEnd());
									if (endTimeToCheck * 1000 > new Date().getTime()) {
										Intent alarmIntent = new Intent(getActivity(), InEventAlarmReceiver.class);
										alarmIntent.putExtra("activityID", oneLecture.getActivityID());
										// PendingIntent matching ignores extras, so the request
										// code (the activity id) gives each lecture its own alarm.
										PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), oneLecture.getActivityID(), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

										AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
										// Cancelling before set replaces any alarm that an earlier
										// load scheduled for the same lecture.
										alarmManager.cancel(pendingIntent);
										alarmManager.set(AlarmManager.RTC_WAKEUP, endTimeToCheck * 1000, pendingIntent);
									}
								}
								// The field is updated so that later searches filter this fresh
								// list rather than the old one.
								lectureList = lectures;
								resumeLoader(lectureList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Util.fadeIn(scheduleContainer, 100);
							Util.fadeOut(loadingScheduleLayout, 100);
							unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						break;
					default:
						Util.fadeIn(scheduleContainer, 100);
						Util.fadeOut(loadingScheduleLayout, 100);
						unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			}
			else
			{
				Util.fadeIn(scheduleContainer, 100);
				Util.fadeOut(loadingScheduleLayout, 100);
				unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {

		}

		@Override
		public DefAPI getAPI() {
			return null;
		}

		/**
		 * The activity is the Context returned to DefAPI.
		 */
		@Override
		public Context getContext() {
			return mainActivity;
		}
	}

	/**
	 * Staff get the staff menu and everyone else the plain one; both must contain item_search,
	 * because its action view is cast and used without a null check.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		if (user != null && user.isStaff(getActivity()))
        {
            inflater.inflate(R.menu.schedule_staff, menu);
        }
        else
        {
            inflater.inflate(R.menu.schedule, menu);
        }

	    MenuItem searchItem = menu.findItem(R.id.item_search);
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			String query;
			@Override
			public boolean onQueryTextSubmit(String queryConfirmed) {
				query = queryConfirmed;
				// Submitting filters the loaded list; returning false leaves SearchView's default
				// submit handling in place.
				new LoadSchedule(query);
				return false;
			}
			 
			@Override
			public boolean onQueryTextChange(String queryBeingChanged) {
				query = queryBeingChanged;
				// Text is not filtered as it is typed; only clearing the field reloads the full
				// list from the cache.
				if (query.equals(""))
				{
					new LoadSchedule(true);
				}
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{     
	    switch (item.getItemId()) 
	    {
	        case R.id.action_add:
				Intent intent = new Intent(getActivity(), LectureNewActivity.class);
				// The form is started from the activity, not from this fragment, so its result
				// goes to the activity's onActivityResult.
				getActivity().startActivityForResult(intent, Codes.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(getActivity());
				break;
			case R.id.item_refresh:
				// A manual refresh skips the cache and goes to the network.
				new LoadSchedule(false);
				break;
			default:
	        	return super.onOptionsItemSelected(item);
	    }

	    return true;
	}

	/**
	 * Pages come from a list that is replaced as a whole by setFragmentList; positions are list
	 * indices.
	 */
	public class SchedulePagerAdapter extends FragmentStatePagerAdapter
	{
		private List<ScheduleDayFragment> fragmentList;

		public SchedulePagerAdapter(FragmentManager fm, List<ScheduleDayFragment> list)
		{
			super(fm);
			this.fragmentList = list;
		}

		public void setFragmentList(List<ScheduleDayFragment> fragmentList)
		{
			this.fragmentList = fragmentList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return fragmentList.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			ScheduleDayFragment fragment = (ScheduleDayFragment) object;
			int index = fragmentList.indexOf(fragment);
			if (index >= 0) {
				return index;
			} else {
				return POSITION_NONE;
			}
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Titles are always empty, because title is never reassigned; the tab labels come from
			// the custom tab views.
			return fragmentList.get(position).getTitle();
		}
	}
	
	/**
	 * Static, so the system can recreate a page with the no-argument constructor; it lists one
	 * day's lectures and offers edit and delete to staff.
	 */
	public static class ScheduleDayFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
	{
		private HasScheduleActivity mainActivity = null;
		private GlobalContents globalContents;
		private Person user;

		private View rootView;

		private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

		private DatabaseHelper dh = null;
		private Dao<Lecture, Integer> lectureDao = null;
		private AlertDialog dialog;
		/**
		 * ids is the input of the day's query; lectureListForDay is filled from it on the
		 * background thread.
		 */
		private ArrayList<Integer> ids;
		private List<Lecture> lectureListForDay;
		private String title = "";

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			ArrayList<Integer> ids = new ArrayList<Integer>();
			// Until the day's query has given its lectures, the page's own ids are kept.
			if (lectureListForDay == null) ids = this.ids;
			else for (Lecture lecture : lectureListForDay) {
				ids.add(lecture.getActivityID());
			}

			outState.putIntegerArrayList("lectureList", ids);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			mainActivity = (HasScheduleActivity) getActivity();
			globalContents = GlobalContents.getGlobalContents(mainActivity);
			user = globalContents.getAuthenticatedUser();

			dh = ContentHelper.getDbHelper(getActivity());

			// The IDs come from the arguments, which a recreated page keeps as well. The saved state
			// may be another page's: the pager gives a new page the state of the one it replaced.
			if (getArguments() != null) {
				ids = getArguments().getIntegerArrayList("lectureList");
			} else {
				ids = savedInstanceState.getIntegerArrayList("lectureList");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
			return rootView;
		}

		@Override
 		public void onViewCreated(View view, Bundle savedInstanceState)
 		{
 			super.onViewCreated(view, savedInstanceState);

	 		// This inflater is used later for the delete dialog's layout.
	 		final LayoutInflater inflater = LayoutInflater.from(getActivity());

	 		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);

			// The list is the first child of R.id.layout, so the layout must keep the ListView at
			// index 0.
			final ListView listView = (ListView) ((ViewGroup) rootView.findViewById(R.id.layout)).getChildAt(0);

	 		mPullToRefreshLayout.setScrollView(listView);
	 		mPullToRefreshLayout.setOnRefreshListener(this);
	 		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
			final ScheduleAdapter adapter = new ScheduleAdapter(mainActivity);
	 		listView.setAdapter(adapter);

			new AsyncTask<String, String, String>()
			{
				@Override
				protected String doInBackground(String... params)
				{
					// The lectures are queried by the page's IDs and ordered by dateBegin, and
					// each is then given its speakers; a speaker failure skips only that lecture.
					try
					{
						// The DAO is assigned here and used later by the edit action.
						lectureDao = dh.getLectureDao();
						lectureListForDay = lectureDao.queryBuilder().orderBy("dateBegin", true).where().in("activityID", ids).query();
						for (Lecture lecture : lectureListForDay)
						{
							try
							{
								lecture.populateSpeakers(dh);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}

					} catch (SQLException e)
					{
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s)
				{
					super.onPostExecute(s);
					// The adapter is filled on the main thread; if the query threw, it gets
					// whatever lectureListForDay holds, which may be null.
					adapter.setDataSet(lectureListForDay);
				}
			}.execute();

			// Staff get multi-select, except when the activity is open to pick a lecture for a
			// message; that mode returns the lecture on click instead.
			if (user != null && user.isStaff(mainActivity) && !mainActivity.toSendMessage)
			{
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					// nr counts the checked rows; it picks the menu variant and the action mode
					// title.
					private int nr = 0;
					private Menu menu;
					private ActionMode mode;

					@Override
					public boolean onActionItemClicked(ActionMode nMode, MenuItem item) {
						mode = nMode;
						switch (item.getItemId()) {
							case R.id.item_edit:
								try {
									// Edit works on the first checked lecture, reloaded from the
									// database by its ID, and opens it in LectureActivity in edit
									// mode.
									Lecture lecture = lectureDao.queryForId(adapter.getCheckedLectures().get(0).getActivityID());
									GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(lecture);
									Intent intent = new Intent(mainActivity, LectureActivity.class);
									intent.putExtra("forEdit", true);
									mainActivity.startActivityForResult(intent, Codes.FOR_REFRESH);
									GlobalContents.slideTransitionBegin(mainActivity);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (SQLException e) {
									e.printStackTrace();
								}

								// The selection is cleared and the action mode ended right after
								// the activity is started.
								nr = 0;
								adapter.clearSelection();
								mode.finish();
								break;
							case R.id.item_delete:
								// Delete opens a confirmation dialog with custom OK and Cancel
								// buttons; nothing is removed until OK is pressed.
								final AlertDialog.Builder builderDialog = new AlertDialog.Builder(mainActivity);
								final View deleteView = inflater.inflate(R.layout.dialog_lecture_delete, null, false);
								final NewButton buttonOk = (NewButton) deleteView.findViewById(R.id.buttonOk);
								final NewButton buttonCancel = (NewButton) deleteView.findViewById(R.id.buttonCancel);

								builderDialog.setView(deleteView);
								dialog = builderDialog.create();
								dialog.show();

								buttonCancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

								buttonOk.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The constructor sends the removal request with the
										// user's token and the checked IDs as strings;
										// requestResults acts only on the callback that brings
										// counter to size.
										class DeleteLectures implements Delegate {

											private int size;
											private String[] lecturesID;
											private int counter = 0;

											public DeleteLectures() {
												List<Lecture> toDelete = adapter.getCheckedLectures();
												size = toDelete.size();
												lecturesID = new String[size];
												for (int i = 0; i < size; i++) {
													lecturesID[i] = "" + toDelete.get(i).getActivityID();
												}
												DefAPI api = new DefAPI(this);
												Lecture.remove(user.getTokenID(), lecturesID, api);
											}

											@Override
											public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String url) {
												counter++;
												if (counter == size) {
													if (hasInternet) {
														switch (response.getStatusLine().getStatusCode()) {
															case 200:
																for (int i = 0; i < size; i++) {
																	// After a 200, each lecture is removed from the
																	// local database, the activity's cached lists are
																	// cleared and its full schedule is reloaded.
																	Lecture.deleteFromBD(mainActivity, Integer.parseInt(lecturesID[i]));
																}
																mainActivity.currentLectures = null;
																mainActivity.currentLecturesFilterable = null;
																mainActivity.scheduleHelper.loadFullSchedule();
																ToastHelper.make(R.string.toastEventSynchronizedSuccessfully, mainActivity);
																break;
															// A 401 shows the same network error toast as any
															// other failure.
															case 401:
																ToastHelper.make(R.string.toastNetworkError, mainActivity);
																break;
															default:
																ToastHelper.make(R.string.toastNetworkError, mainActivity);
																break;
														}
													}
													else {
														ToastHelper.make(R.string.toastNetworkError, mainActivity);
													}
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
												return mainActivity;
											}
										}

										// Constructing the object starts the request; the dialog
										// closes and the selection clears without waiting for the
										// response.
										new DeleteLectures();

										dialog.dismiss();
										nr = 0;
										adapter.clearSelection();
										mode.finish();
									}
								});
								break;
						}

						return false;
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						nr = 0;
						// The plain schedule menu is shown at first; the first change in checked
						// rows replaces it.
						mainActivity.getMenuInflater().inflate(R.menu.schedule, menu);
						this.menu = menu;
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						adapter.clearSelection();
						// When the mode ends, the selection is cleared and the plain menu
						// restored.
						menu.clear();
						MenuInflater inflater = mainActivity.getMenuInflater();
						inflater.inflate(R.menu.schedule, menu);
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Returning false tells the framework that the menu was not updated here.
						return false;
					}

					@Override
					public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
						if (checked) {
							nr++;
							adapter.setNewSelection(position, checked);
						} else {
							nr--;
							adapter.removeSelection(position);
						}
						if (user != null && user.isStaff(mainActivity)) {
							if (nr > 1) {
								menu.clear();
								MenuInflater inflater = mainActivity.getMenuInflater();
								inflater.inflate(R.menu.schedule_multiple, menu);
							} else {
								menu.clear();
								MenuInflater inflater = mainActivity.getMenuInflater();
								inflater.inflate(R.menu.schedule_single, menu);
							}
						} else {
							menu.clear();
							MenuInflater inflater = mainActivity.getMenuInflater();
							inflater.inflate(R.menu.attendee_schedule, menu);
						}
						mode.setTitle(nr + " selected");
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						((ListView) view.getParent()).setItemChecked(position, !adapter.isPositionChecked(position));
						// A long press toggles the row's checked state; returning false leaves the
						// event unconsumed.
						return false;
					}
				});
			}

	 		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    		{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int arg2, long arg3) 
				{
					try 
					{
						// The lecture comes from the row's ViewHolder tag, not from the adapter
						// position.
						Lecture lecture = ((ScheduleAdapter.ViewHolder) view.getTag()).lecture;

						if (!mainActivity.toSendMessage) {
							GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(lecture);
							Intent intent = new Intent(mainActivity, LectureActivity.class);
							// Started from this fragment, so onActivityResult below receives the
							// FOR_REFRESH result.
							startActivityForResult(intent, Codes.FOR_REFRESH);
							GlobalContents.slideTransitionBegin(mainActivity);
						} else {
							// In picking mode, the activity ID becomes the activity's result code
							// and the activity closes.
							mainActivity.setResult(lecture.getActivityID());
							mainActivity.finish();
							mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Only FOR_REFRESH requests ending in FOR_REFRESH_OK cause a reload.
			if (requestCode == Codes.FOR_REFRESH)
			{
				if (resultCode == Codes.FOR_REFRESH_OK)
				{
					onRefresh();
				}
			}
		}

		@Override
		public void onRefresh()
		{
			// The spinner stops at once, and the registered ScheduleFragment reloads from the
			// network and rebuilds every page, this one included.
			mPullToRefreshLayout.setRefreshing(false);
			GlobalContents.getNewScheduleFragment().loadSchedule(false);
		}

		public String getTitle()
		{
			return title;
		}
	}
}
