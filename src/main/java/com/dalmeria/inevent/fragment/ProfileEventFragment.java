/*
 * Shows a list of events and lets the user enter one of them. The list first comes from the local
 * database and is then refreshed from the server in pages of 25, with each fetched event written
 * back to the database. Tapping an event runs loadEventFlow, which either opens EventActivity at
 * once for an approved event, asks for a passcode for a private one, or refreshes the event and
 * then leads the user through headline, privacy and tag dialogs through RefreshEventInformation
 * and GatherUserInfo. The static lockLoadEvent flag is set while such a flow runs and is cleared
 * when it finishes or fails, and taps are ignored while it is set. The preload helpers fetch
 * schedule, speakers and people into the database in the background and set alarms for lectures
 * that have not yet ended.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.adapter.TagsAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a ProfileEventActivity: onCreateView casts the activity to that type, and the
 * flows below use its globalContents, tracking and unavailableContentHandler members and finish it
 * once an event is entered.
 */
public class ProfileEventFragment extends Fragment {

	private GlobalContents globalContents;
	private ContentHelper contentHelper;
	
    private View rootView = null;
    private ProfileEventActivity mainActivity = null;
    private View layoutSignIn;
    
    /**
     * The signed-in person, or null when nobody is signed in. It decides the sign-in banner, the
     * menu and which list API is called, and the entry flows read its token, which is why a tap
     * made while it is null goes to sign-in instead.
     */
    private Person user = null;

	private EventsAdapter adapter = null;
	/**
	 * Holds search results separately from the main list. Searching swaps the ListView's adapter
	 * rather than clearing the main one, so the main list is still intact when the search is
	 * cleared.
	 */
	private EventsAdapter searchAdapter = null;
    private ListView eventsList = null;
	private SwipeRefreshLayout mPullToRefreshLayout;
	private SearchView editSearch;
	
	private CompanyTool companyTool;
	
    private DatabaseHelper dh = null;
	/**
	 * Shared by loadEventFlow, which looks events up by id, and by EventsLoader, which stores
	 * every fetched event through it.
	 */
	private Dao<Event, Integer> eventDao = null;
	
	/**
	 * Server offset for the next page of the main list, recomputed in EventsLoader.requestResults
	 * as counter * 25 + the size of the page received.
	 */
	private int offset = 0;
	/**
	 * Events read from the local database in onCreateView and shown by showStoredEvents before any
	 * network answer; onRefresh sets it back to null.
	 */
	private List<Event> events = null;
	/**
	 * True while a page requested by scrolling is loading, so that an empty extra page does not
	 * bring up the no-content view; a successfully parsed page sets it back to false.
	 */
	private boolean infiniteScroll = false;
	/**
	 * Id of the event last tapped, or of the only event listed when a sign-in is started
	 * automatically.
	 */
	private int lastEventClickedID = -1; 
	/**
	 * Static, so it is shared by every instance of this fragment. While it is true, list taps
	 * start no new entry flow.
	 */
	private static boolean lockLoadEvent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Keeps this fragment instance, and so its fields and running callbacks, across
        // configuration changes of the host.
        setRetainInstance(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainActivity = (ProfileEventActivity) getActivity();
		rootView = inflater.inflate(R.layout.fragment_profile_events, container, false);

		// Initiate Global Content Manager
		globalContents = mainActivity.globalContents;
		// The content helper keeps per-event passcode state, namely the tries count and whether a
		// correct passcode was given, which the passcode dialog below reads and writes.
		contentHelper = ContentHelper.getContentHelper(mainActivity);
		
		companyTool = GlobalContents.getCompanyTool(getActivity());
		
		// Read once here; onActivityResult reads it again after a successful sign-in.
		user = globalContents.getAuthenticatedUser();

		layoutSignIn = rootView.findViewById(R.id.layoutSignIn);
		
		// Verificar se não existe um usuário de sessão
		if (user == null) {
			layoutSignIn.setVisibility(View.VISIBLE);
			View actionSignIn = rootView.findViewById(R.id.actionSignIn);
			actionSignIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SignInActivity.class);
					// Started from the fragment, not the activity, so the result comes back to
					// this fragment's onActivityResult under FOR_LOGIN.
					startActivityForResult(intent, Codes.FOR_LOGIN);
					GlobalContents.slideTransitionBegin(getActivity());
				}
			});
		}
		
		// Set up database access
		dh = ContentHelper.getDbHelper(mainActivity);
		
		editSearch = (SearchView) rootView.findViewById(R.id.editSearch);
		editSearch.setIconifiedByDefault(false);
		
		// Set list adapter
		eventsList = (ListView) rootView.findViewById(R.id.listView);
		
		adapter = new EventsAdapter(mainActivity);
		searchAdapter = new EventsAdapter(mainActivity);
		eventsList.setAdapter(adapter);
		
		View layoutSearchEvents = rootView.findViewById(R.id.layoutSearchEvents);
		// The search field is hidden when the company tool turns the search bar off; the list and
		// the refresh behave the same either way.
		if (!companyTool.isSearchBar()) {
			layoutSearchEvents.setVisibility(View.GONE);
		}
		
		// Fetch local DB
		try {
			eventDao = dh.getEventDao();
			
			QueryBuilder<Event, Integer> query = eventDao.queryBuilder();
			// Keeps events with approved "1", plus events with approved "0" whose dateEnd is at or
			// after now in seconds. For example, with the clock at 1700000000000 ms the bound is
			// "1700000000", so an unapproved event that ended at 1699999999 is left out.
			Where<Event, Integer> where = query.where();
			where.or(
				where.and(
					where.eq("approved", "0"), 
					where.ge("dateEnd", String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L))
				),
				where.eq("approved", "1")
			);
			// false means descending, so the latest dateBegin comes first.
			query.orderBy("dateBegin", false);
			
			events = eventDao.query(query.prepare());
		} catch (SQLException e) { e.printStackTrace(); }

		// Events list click
		eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Each row's view tag is an EventsAdapter.ViewHolder whose eventID is a numeric
				// string; a non-numeric value would throw here.
				lastEventClickedID = Integer.parseInt(((EventsAdapter.ViewHolder) view.getTag()).eventID);
				
				// Verificar se não existe um usuário de sessão
				if (user == null) {
					Intent intent = new Intent(getActivity(), SignInActivity.class);
					startActivityForResult(intent, Codes.FOR_LOGIN_AND_EVENT);
					GlobalContents.slideTransitionBegin(getActivity());
				} else {
					// While another entry flow holds the lock, the tap only updates
					// lastEventClickedID.
					if (!lockLoadEvent) loadEventFlow(lastEventClickedID);
				}
			}
		});
		
		// Set up pull-to-refresh
		mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
		// The custom refresh layout is told which scrolling view it wraps.
		mPullToRefreshLayout.setScrollView(eventsList);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		// Must come after eventsList, editSearch, the adapters and mPullToRefreshLayout are set,
		// because the EventsLoader constructor attaches listeners to them and fills the adapter
		// from events.
		eventsLoader = new EventsLoader();
		
		Handler handler = new Handler();
		// The first server refresh starts 500 ms after the view is returned, so the stored list
		// shown by the EventsLoader constructor appears first and the server list then replaces
		// it.
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				eventsLoader.onRefresh();
			}
		}, 500);
		
		return rootView;
	}


	/**
	 * Looks the event up in the local database and chooses a path. A missing row gives a toast. A
	 * non-public event the user is not approved for gets an enrollment-end check and then the
	 * passcode dialog. An approved event is preloaded and opened directly. Any other event is
	 * refreshed from the server through RefreshEventInformation. Every path that ends here without
	 * a further step clears lockLoadEvent.
	 */
	private void loadEventFlow(int eventID) {
		// Set first, so taps made while the database lookup or a dialog is pending cannot start a
		// second flow.
		lockLoadEvent = true;
		
		try {
			final Event event = eventDao.queryForId(eventID);
			
			if (event == null) {
				// Internal error
				ToastHelper.make(R.string.toastSomethingWentWrong, getActivity());
				lockLoadEvent = false;
			} else {
				// Approval wins over privacy: an approved user never sees the passcode dialog,
				// even for a non-public event.
				if (!event.isPublic() && !event.getApproved().equals("1")) { // Evento privado
					// Verify if enrollment didn't end
					Calendar dateEnd = new GregorianCalendar();
					Calendar now = new GregorianCalendar();
					// enrollmentEnd holds seconds, so it is multiplied by 1000. For example
					// "1700000000" becomes 1700000000000 ms. A non-numeric value throws
					// NumberFormatException, which the catch at the bottom turns into a cleared
					// lock.
					dateEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
					dateEnd.setTimeZone(TimeZone.getDefault());
					// Setting the time zone keeps the instant each calendar holds, so the
					// millisecond comparison below does not depend on it.
					now.setTimeZone(TimeZone.getDefault());
					
					// Enrollment counts as ended from the exact closing millisecond on.
					if (now.getTimeInMillis() >= dateEnd.getTimeInMillis()) {
						ToastHelper.make(R.string.toastEnrollmentEnd, getActivity());
						lockLoadEvent = false;
					} else {
						// Records that the passcode screen was opened for this event, with the
						// current time in milliseconds.
						mainActivity.tracking.track(new Tracking.Data(eventID, "screen/passcode", 0, new Date().getTime()));
						
						// Is event private ask for password
						View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_password, null);
						// The positive button is given a null listener here. Its real listener is
						// attached in onShow, which replaces the dialog's default handler, so a
						// wrong passcode leaves the dialog open.
						final AlertDialog askPassword = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.passwordDialogTitle)
								.setView(layout)
								.setPositiveButton("OK", null)
								.setNegativeButton(getString(R.string.buttonCancel), null)
								.setCancelable(false)
								.create();
						final AlertDialog blocked = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.passwordBlocked)
								.setPositiveButton("OK", null)
								.setCancelable(false)
								.create();
						// The passcode field and the request-passcode button come from the
						// dialog_password layout.
						final MaterialEditText password = (MaterialEditText) layout.findViewById(R.id.editPassword);
						final Button requestPassword = (Button) layout.findViewById(R.id.buttonRequestPassword);
						
						askPassword.setOnShowListener(new DialogInterface.OnShowListener() {
							
							// Stored number of wrong attempts for this event, read once when the
							// listener is built. The check further down reads the same stored
							// value, so the dialog only opens with a count below 5.
							int tries = contentHelper.getTriesForPassword(getActivity(), event);
							
							@Override
							public void onShow(DialogInterface dialogInterface) {
								Button positive = askPassword.getButton(AlertDialog.BUTTON_POSITIVE);
								Button negative = askPassword.getButton(AlertDialog.BUTTON_NEGATIVE);
								positive.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Simple validation
										String passwordGiven = password.getText().toString().trim().replace(".", "");
										if (passwordGiven.length() == 0) {
											password.setError(getString(R.string.errTextTooShort));
										} else {
											// Indeterminate and not dismissable by a touch
											// outside; it is dismissed first thing in the
											// callback, whatever the response.
											final ProgressDialog progressDialog = new ProgressDialog(getActivity());
											progressDialog.setMessage(getString(R.string.progress_please_wait));
											progressDialog.setIndeterminate(true);
											progressDialog.setCanceledOnTouchOutside(false);
											progressDialog.show();
											
											Delegate delegate = new Delegate() {
												
												@Override
												public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
													progressDialog.dismiss();
													
													if (hasInternet) {
														switch (response.getStatusLine().getStatusCode()) {
														case 200: {
															// The correct passcode is recorded for the event
															// before the dismiss, because the dismiss listener
															// reads that record to decide whether to continue.
															contentHelper.setHasGivenCorrectPassword(getActivity(), event);
															askPassword.dismiss();
															break;
														}
														case 403:
															password.setError(getString(R.string.passwordIncorrect));
															// The count is incremented and stored on each 403,
															// so it carries over to later attempts and app
															// restarts.
															tries++;
															
															contentHelper.setTriesForPassword(getActivity(), event, tries);
															
															// The button to ask the organiser for the passcode
															// appears after the first wrong answer.
															requestPassword.setVisibility(View.VISIBLE);
															
															// Exact equality works because the count starts
															// below 5 and rises by one. For example, with a
															// stored count of 4, one more wrong answer makes it
															// 5, closes the dialog and shows the blocked notice.
															if (tries == 5) {
																askPassword.dismiss();
																blocked.show();
															}
															break;
														default:
															ToastHelper.make(R.string.toastNetworkError, getActivity());
															askPassword.dismiss();
															break;
														}
													} else {
														ToastHelper.make(R.string.toastNetworkError, getActivity());
														askPassword.dismiss();
													}
												}
												
												@Override public DefAPI getAPI() { return null; }
												@Override public Context getContext() { return getActivity(); }
												@Override public void bitmapDelegate(Bitmap bm, int position, int id) {}
											};
											DefAPI defAPI = new DefAPI(delegate);
											// The user's token and the cleaned passcode go to the
											// server; the answer arrives in requestResults above.
											event.checkAccessCode(user.getTokenID(), passwordGiven, defAPI);
										}
									}
								});
								negative.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										askPassword.dismiss();
									}
								});
								// Opens an email chooser addressed to the event's email, with a
								// subject and body built from the event name.
								requestPassword.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setData(Uri.parse("mailto:"));
										intent.setType("text/plain");
										intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ event.getEmail() });
										intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.subjectRequestPassword), event.getName()));
										intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.messageRequestPassword), event.getName()));

										startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));
									}
								});
							}
						});
						askPassword.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Runs on every dismissal: success, cancel, the fifth wrong answer
								// or a network error. Only a recorded correct passcode continues
								// to the server refresh; otherwise the lock is released.
								if (globalContents.hasGivenCorrectPassword(event)) {
									new RefreshEventInformation(event);
								} else {
									lockLoadEvent = false;
								}
							}
						});
						// An event already at five wrong tries shows the blocked notice without
						// ever opening the passcode dialog.
						if (contentHelper.getTriesForPassword(getActivity(), event) >= 5) {
							blocked.show();
							lockLoadEvent = false;
						} else
							askPassword.show();
					}
				} else {
					
					// Approved events are entered straight away: the user is refreshed for the
					// event, the schedule, speaker and people downloads start, and the event
					// becomes the current one for the session.
					if (event.getApproved().equals("1")) {
						// Populate user
						user.refresh(event, mainActivity);
						
						// Preload schedule and speakers
						new PreloadSchedule(event);
						
						// Load people
						new PreloadNetworking(event);
						
						// Released before the host activity is finished, because the flag is
						// static and would otherwise outlive this screen.
						lockLoadEvent = false;
						globalContents.setCurrentEvent(event);
						
						globalContents.storeCurrentEventForSession();
						
						// Start external activity
						Intent intent = new Intent(mainActivity, EventActivity.class);
						mainActivity.startActivity(intent);
						// The event list activity closes once EventActivity has been started.
						mainActivity.finish();
					} else
						new RefreshEventInformation(event);
				}
			}
		} catch (NumberFormatException e) { 
			// Reached when enrollmentEnd cannot be parsed as a number; the lock is released so the
			// list accepts taps again.
			e.printStackTrace();
			lockLoadEvent = false;
		} catch (SQLException e) { 
			e.printStackTrace();
			lockLoadEvent = false;
		} 
		
	}
	
    // Action bar calls
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The menu depends on the sign-in state; invalidateOptionsMenu after a sign-in calls this
    	// again to switch menus.
    	if (user != null) {
    		// Inflate the menu; this adds items to the action bar if it is present.
    		inflater.inflate(R.menu.profile_event, menu);
    	} else {
    		inflater.inflate(R.menu.refresh, menu);
    	}
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
        case R.id.action_refresh:
        	// A manual refresh resets paging and reloads from the first page.
        	eventsLoader.onRefresh();
        	break;
        case R.id.action_profile: {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            // Started on the activity, so its result goes to the activity's onActivityResult
            // rather than this fragment's.
            getActivity().startActivityForResult(intent, 1);
            GlobalContents.slideTransitionBegin(getActivity());
        	break;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        super.onActivityResult(requestCode, resultCode, data);
        // Both sign-in results hide the banner, read the new user, reload the list for that user
        // and rebuild the menu. Any NullPointerException in these steps is swallowed, and the
        // steps after it are skipped.
        switch (requestCode) {
        case Codes.FOR_LOGIN:
        	if (resultCode == Codes.FOR_LOGIN_OK) {
        		try {
	        		// Refresh events now that the user is signed in
	        		layoutSignIn.setVisibility(View.GONE);
					user = globalContents.getAuthenticatedUser();
					eventsLoader.onRefresh();
					mainActivity.invalidateOptionsMenu();
        		} catch (NullPointerException e) {
        			
        		}
		    }
        	break;
        case Codes.FOR_LOGIN_AND_EVENT:
        	if (resultCode == Codes.FOR_LOGIN_AND_EVENT_OK) {
        		try {
        			// Set before the reload, so a tap on the stale list cannot start a flow while
        			// the signed-in list is loading.
        			lockLoadEvent = true;
        			// Refresh events now that the user is signed in
	        		layoutSignIn.setVisibility(View.GONE);
					user = globalContents.getAuthenticatedUser();
					eventsLoader.onRefresh();
					
					mainActivity.invalidateOptionsMenu();
        		} catch (NullPointerException e) {
        			
        		}
		    }
        	break;
        }
    }
    
    /**
     * Pre-load schedule from event
     * Will only schedule an alarm if the lecture's end is in the future 
     *
     */
    class PreloadSchedule implements Delegate {
    	
        /**
         * Each preload helper fetches its own database helper and DAO from the fragment's activity
         * when it is created.
         */
        private DatabaseHelper dh = null;
    	private Dao<Lecture, Integer> lectureDao = null;
    	private Event event;

    	/**
    	 * The request starts in the constructor; creating the object is all a caller needs to do,
    	 * and the reply arrives in requestResults.
    	 */
    	public PreloadSchedule(Event event) {

    		this.event = event;
    	
    		dh = ContentHelper.getDbHelper(getActivity());
    		
    		try {
    			lectureDao = dh.getLectureDao();
				event.getActivitiesForPerson(user.getTokenID(), false, new DefAPI(this)); // Getting schedule
				
    		} catch (SQLException e) { e.printStackTrace(); }
    	}
    	
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			// Only a 200 reply does anything. Other status codes and missing connectivity are
			// dropped without a message.
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					// Parses and stores lectures off the main thread, then sets the alarms in
					// onPostExecute on the main thread.
					class LoadScheduleAsync extends AsyncTask<String, String, String> {
		    			
		    			private JSONObject result;
		    			private List<Lecture> lectureList = new ArrayList<Lecture>();
		    			
		    			public LoadScheduleAsync(JSONObject result) {
		    				this.result = result;
		    			}
		    			
	    	    		// A database error on one lecture is logged and that lecture still goes
	    	    		// into lectureList, so it can still get an alarm. A JSON error ends the
	    	    		// loop, keeping the lectures parsed so far.
	    	    		protected String doInBackground(String... args) {
	    	    			// Insert or update lecture in database
							try {
								JSONArray data = result.getJSONArray("data");
								int len = data.length();
								
			    	    		for (int i = 0; i < len; i++) {
	    			    			Lecture lecture = new Lecture(data.getJSONObject(i));
	    			    			
	    			    			try {
	    			    				lectureDao.createOrUpdate(lecture);
	    							} catch (SQLException e) { e.printStackTrace(); }
	    			    			lectureList.add(lecture);
			    	    		}
			    	    		publishProgress();
	    	    				
							} catch (JSONException e) { e.printStackTrace(); }
	    	    		
	    	    		return null;
	    	    	}
	    	    	
	    	    	@Override
		   	    	protected void onPostExecute(String result){
	    	    		// Begin pending activities for alarmManager
	    	    		for (Lecture lecture : lectureList) {
	    	    			long dateEnd = 0L; 
	    	    			
	    	    			try {
	    	    				dateEnd = Long.parseLong(lecture.getDateEnd());
	    	    				// The lecture end is in seconds and the clock in milliseconds. For
	    	    				// example, an end of 1700003600 becomes 1700003600000 ms and is
	    	    				// scheduled only if that instant is still ahead.
	    	    				if ((dateEnd * 1000L) > (new Date()).getTime()) {
	    	    					// Schedule
	    	    					Intent alarmIntent = new Intent(mainActivity, InEventAlarmReceiver.class);
	    	    					alarmIntent.putExtra("activityID", lecture.getActivityID());
	    	    					// Extras do not make PendingIntents distinct, so the request code
	    	    					// (the activity id) gives each lecture its own alarm.
	    	    					PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, lecture.getActivityID(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);
	    	    					AlarmManager manager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
	    	    					// Any alarm already set for the same lecture is cancelled
	    	    					// before the new one is set, so refetching the schedule does
	    	    					// not leave duplicates.
	    	    					manager.cancel(pendingIntent);
	    	    					// RTC_WAKEUP fires at the lecture's end in wall-clock time and
	    	    					// wakes the device if it is asleep.
	    	    					manager.set(AlarmManager.RTC_WAKEUP, dateEnd * 1000L, pendingIntent);
	    	    				}
	    	    			} catch (Exception e) {}
	    	    		}
	    	    		
	    	    		// Speakers are fetched only after the lectures are stored, because
	    	    		// PreloadSpeakers links speakers to lectures by looking them up in the
	    	    		// lecture table.
	    	    		new PreloadSpeakers(event);
		   	    	}
	    		}
				new LoadScheduleAsync(result).execute("");
				break;
				}
			}
		}

		@Override public Context getContext() { return mainActivity; }
		@Override public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public DefAPI getAPI() {
			return null;
		}
    	
    }
    
    /**
     * Pre-load speakers from an event
     *
     */
    class PreloadSpeakers implements Delegate {
    	private DatabaseHelper dh = null;
    	private Dao<Speaker, Integer> speakerDao = null;
    	private Dao<Lecture, Integer> lectureDao = null;
    	private Event event;

    	public PreloadSpeakers(Event event) {
    		this.event = event;
    		dh = ContentHelper.getDbHelper(mainActivity);
    		
    		try {
    			speakerDao = dh.getSpeakerDao();
    			lectureDao = dh.getLectureDao();
    			// Looks up the speakers for this event, with the event id passed as a string; the
    			// reply arrives in requestResults.
    			Speaker.find(user.getTokenID(), String.valueOf(event.getEventID()), new DefAPI(this));
    			
    		} catch (SQLException e) { e.printStackTrace(); }
    	}
    	
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					class LoadSpeakersAsync extends AsyncTask<String, String, String> {
		    			
		    			private JSONObject result;
		    			
		    			public LoadSpeakersAsync(JSONObject result) {
		    				this.result = result;
		    			}
		    			
	    	    		protected String doInBackground(String... args) {
	    	    			// Insert or update speaker in database
							try {
								JSONArray data = result.getJSONArray("data");
								int len = data.length();
								
			    	    		for (int i = 0; i < len; i++) {
	    			    			Speaker speaker = new Speaker(data.getJSONObject(i));
	    			    			
	    			    			try {
	    			    				speakerDao.createOrUpdate(speaker);
	    			    				JSONArray activities = data.getJSONObject(i).getJSONArray("activities");
	    			    				for (int j = 0; j < activities.length(); j++) {
	    			    					// A missing activityID defaults to 0; any id with no
	    			    					// stored lecture is skipped rather than linked.
	    			    					Lecture lecture = lectureDao.queryForId(activities.getJSONObject(j).optInt("activityID", 0));
	    			    					if (lecture != null) {
	    			    						speaker.bindLecture(lecture, mainActivity);
	    			    					}
	    			    				}
	    							} catch (SQLException e) { e.printStackTrace(); }
		    			    		
		    			    		// Runs even after a database error, so the speaker is still
		    			    		// bound to the event when its own save failed.
		    			    		speaker.bindEvent(event, mainActivity);
			    	    		}
	    		    			// Saved once after all speakers are processed. A JSON error skips
	    		    			// this save along with the remaining speakers.
	    		    			event.saveToBD(mainActivity);
			    	    		publishProgress(); 
	    	    				
							} catch (JSONException e) { e.printStackTrace(); }
	    	    		
	    	    		return null;
	    	    	}
	    	    	
	    	    	@Override
		   	    	protected void onPostExecute(String result) {}
	    		}
				new LoadSpeakersAsync(result).execute("");
				break;
				}
			}
		}

		@Override public DefAPI getAPI() { return null; }
		@Override public Context getContext() { return mainActivity; }
		@Override public void bitmapDelegate(Bitmap bm, int position, int id) {}
    	
    }
    
    /**
     * Pre-load people from an event
     *
     */
    class PreloadNetworking implements Delegate {
    	
    	private DatabaseHelper dh = null;
    	private Dao<Person, Integer> personDao = null;
    	private Event event;
    	
    	public PreloadNetworking(Event event) {
    		this.event = event;
    		
    		dh = ContentHelper.getDbHelper(getActivity());
    		
    		try {
    			personDao = dh.getPersonDao();
				// Fetches the event's people with the user's token; the reply arrives in
				// requestResults.
				event.getPeople(user.getTokenID(), new DefAPI(this));
				
    		} catch (SQLException e) { e.printStackTrace(); }
    	}
    	
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					// Insert or update person in database
					class LoadPeopleAsync extends AsyncTask<String, String, String> {
		    			
		    			private JSONObject result;
		    			
		    			public LoadPeopleAsync(JSONObject result) {
		    				this.result = result;
		    			}
		    			
	    	    		protected String doInBackground(String... args) {
							try {
								JSONArray data = result.getJSONArray("data");
								int len = data.length();
								
			    	    		for (int i = 0; i < len; i++) {
	    			    			Person person = new Person(data.getJSONObject(i));
	    			    			
	    			    			// Each person must carry a "tags" array. A person without one
	    			    			// throws JSONException, which ends the whole loop and skips
	    			    			// the final event save.
	    			    			JSONArray tagsArray = data.getJSONObject(i).getJSONArray("tags");
	    			    			for (int j = 0; j < tagsArray.length(); j++) {
	    			    				JSONObject tagJson = tagsArray.getJSONObject(j);
	    			    				// Tags are stored under this event's id, and each is saved
	    			    				// before the person is linked to it.
	    			    				Tag tag = new Tag(tagJson.getInt("tagID"), event.getEventID(), tagJson.getString("name"), tagJson.getString("color"));
	    			    				tag.saveToBD(mainActivity);
	    			    				person.bindTag(tag, mainActivity);
	    			    			}
	    			    			
	    			    			try {
	    			    				personDao.createOrUpdate(person);
	    							} catch (SQLException e) { e.printStackTrace(); }
	    			    			
	    			    			// The person is bound to the event even when the person's own
	    			    			// save failed.
	    			    			person.bindEvent(event, mainActivity);
			    	    		}
			    	    		event.saveToBD(mainActivity);
			    	    		publishProgress();  
	    	    				
							} catch (JSONException e) { e.printStackTrace(); }
	    	    		
	    	    		return null;
	    	    	}
	    	    	
	    	    	@Override
		   	    	protected void onPostExecute(String result){}
	    		}
				new LoadPeopleAsync(result).execute("");
				break;
				}
			}
		}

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
    }

    /**
     * Refreshes the event information and continues the enrollment flow
     *
     */
    class RefreshEventInformation implements Delegate {
    	private ProgressDialog progressDialog;
    	
    	/**
    	 * Shows the pull-to-refresh spinner and a progress dialog, then asks the server for the
    	 * event. requestResults takes both down at its end on every path.
    	 */
    	public RefreshEventInformation(Event event) {
    		mPullToRefreshLayout.setRefreshing(true);
    		
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
    		
			event.refresh(user.getTokenID(), new DefAPI(this));
    	}
    	
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200: {
					try {
						// The first element of "data" is taken as the fresh copy of the event and
						// replaces the stored row.
						Event event = new Event(result.getJSONArray("data").getJSONObject(0));
						event.saveToBD(mainActivity);
						
						// If the server now reports the user as approved, the event is entered as
						// in loadEventFlow; otherwise enrollment is checked and the user is asked
						// for profile details.
						if (event.getApproved().equals("1")) {
							// Preload schedule and speakers
							new PreloadSchedule(event);
							
							// Load people
							new PreloadNetworking(event);
							
							lockLoadEvent = false;
							globalContents.setCurrentEvent(event);
							
							globalContents.storeCurrentEventForSession();
							
							// Start external activity
							Intent intent = new Intent(mainActivity, EventActivity.class);
							mainActivity.startActivity(intent);
							mainActivity.finish();
						} else {
							// Verify if enrollment didn't end
							Calendar dateEnd = new GregorianCalendar();
							Calendar now = new GregorianCalendar();
							// Same seconds-to-milliseconds check as in loadEventFlow: from the
							// closing millisecond on, enrollment counts as ended and the lock is
							// released.
							dateEnd.setTime(new Timestamp(Long.parseLong(event.getEnrollmentEnd()) * 1000));
							dateEnd.setTimeZone(TimeZone.getDefault());
							now.setTimeZone(TimeZone.getDefault());
							
							if (now.getTimeInMillis() >= dateEnd.getTimeInMillis()) {
								ToastHelper.make(R.string.toastEnrollmentEnd, getActivity());
								lockLoadEvent = false;
							} else {
								// Ask for more information about the user
								GlobalContents.dismissKeyboard(getActivity());

								// The keyboard is closed first, then the headline dialog of
								// GatherUserInfo opens.
								new GatherUserInfo(event);
							}
						}
					} catch (JSONException e) {
						// A reply that cannot be parsed is shown to the user as a network problem.
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						e.printStackTrace();
						lockLoadEvent = false;
					}
					break;
				}
				default:
					mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
					lockLoadEvent = false;
				}
			} else {
				mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
				lockLoadEvent = false;
			}
			
			mPullToRefreshLayout.setRefreshing(false);
			progressDialog.dismiss();
		}

		@Override 
		public DefAPI getAPI() { return null; }
		
		@Override 
		public Context getContext() { return mainActivity;  }

		@Override  
		public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }
    
    /**
     * Gathers the user's headline, privacy and tags and enrolls the user in the event
     *
     */
    class GatherUserInfo {
    	
    	private Event event;
    	
    	/**
    	 * The steps run in a fixed chain of dialogs: headline, then enrollment on the server, then
    	 * privacy, then tags, then EventActivity. Each step starts the next from its own callback,
    	 * so none of them may be called out of order.
    	 */
    	public GatherUserInfo(Event event) {
    		mPullToRefreshLayout.setRefreshing(true);
    		this.event = event;
			askForHeadline();
		}
    	
    	private void askForHeadline() {
    		View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_update_headline, null);
			final AlertDialog askHeadline = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.headlineDialogTitle)
					.setView(layout)
					.setPositiveButton("OK", null)
					.setCancelable(false)
					.create();
			final MaterialEditText editHeadline = (MaterialEditText) layout.findViewById(R.id.editHeadline);
			// Pre-filled with the user's current headline, so an existing one of 8 or more
			// characters can be accepted unchanged.
			editHeadline.setText(user.getHeadline());
			
			askHeadline.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					Button positive = askHeadline.getButton(AlertDialog.BUTTON_POSITIVE);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The length is counted without trimming: "Dev" (3 characters) shows
							// an error, and "Engineer" (8) closes the dialog.
							if (editHeadline.getText().toString().length() < 8) {
								editHeadline.setError(getString(R.string.errTextTooShort8));
							} else {
								askHeadline.dismiss();
							}
						}
					});
				}
			});
			// The dialog cannot be cancelled and has only the validated OK button, so this runs
			// with a headline that passed the length check. The headline save and the enrollment
			// request are started one after the other, without waiting for each other.
			askHeadline.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					new UpdateHeadline(editHeadline.getText().toString());
					enrollToEvent();
				}
			});
			askHeadline.show();
    	}
    	
    	private void enrollToEvent() {
    		 
    		// Enrolls the user in the event on the server; the status code of the reply decides
    		// the next step.
    		event.bind(user.getTokenID(), new DefAPI(new Delegate() {
				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
					if (hasInternet) {
						switch (response.getStatusLine().getStatusCode()) {
						case 200: {
							// Marked approved and saved locally before the downloads start, so
							// later reads of this event see the user as enrolled.
							event.setApproved("1");
							event.saveToBD(mainActivity);
							user.refresh(event, mainActivity);
							
							// Download
							new PreloadSchedule(event);
							
							// Load people
							new PreloadNetworking(event);
							
							// Set up privacy
							setPrivacy();
							break;
						}
						// 406 means enrollment has closed on the server; the flow stops and the
						// lock is released.
						case 406: {
							ToastHelper.make(R.string.toastEnrollmentEnd, mainActivity);
							lockLoadEvent = false;
							break;
						}
						default: {
							mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							lockLoadEvent = false;
						} }
					} else {
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						lockLoadEvent = false;
					}
				}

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
			}));
    	}
    	
    	private void setPrivacy() {
			View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_privacy, null);
			final AlertDialog askPrivacy = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.privacyDialogTitle)
					.setView(layout)
					.setPositiveButton("OK", null)
					.setCancelable(false)
					.create();
			// Hidden until the current privacy setting arrives; the switch replaces the progress
			// bar when the reply comes in.
			final Switch switchPrivate = (Switch) layout.findViewById(R.id.switchPrivate);
			final ProgressBar loadPrivate = (ProgressBar) layout.findViewById(R.id.loadPrivate);
			
			class PrivacyManager implements Delegate {
				
				/**
				 * 0 while the current setting is being loaded, 1 after an update is sent. Only a
				 * reply seen while this is 0 changes the dialog.
				 */
				private int type = 0;
				/**
				 * A single DefAPI, created with this manager as its delegate, serves both the load
				 * and the update.
				 */
				private DefAPI api = new DefAPI(this);
				
				public PrivacyManager() {
					loadPrivacy();
				}
				
				public void loadPrivacy() {
					type = 0;
					user.loadPrivacy(event.getEventID(), api);
				}
				
				public void updatePrivacy(boolean isPrivate) {
					type = 1;
					user.updatePrivacy(event.getEventID(), isPrivate, api);
				}

				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
					// Only the load reply is handled; the reply to an update is ignored.
					if (type == 0) { // SELECT
						switchPrivate.setVisibility(View.VISIBLE);
						loadPrivate.setVisibility(View.GONE);
						// Defaults to public (checked) before the reply is read, so a failed load
						// leaves the switch on public.
						switchPrivate.setChecked(true);
						
						if (hasInternet) {
							switch(response.getStatusLine().getStatusCode()) {
							case 200: {
								try {
									JSONObject privacy = result.getJSONArray("data").getJSONObject(0);
									// The switch shows public, so it is checked when "private" is
									// 0 and unchecked otherwise.
									switchPrivate.setChecked(privacy.getInt("private") != 0 ? false : true);
									
								} catch (JSONException e) {}
								break;
							}
							}
						}
					}
				}

				@Override public DefAPI getAPI() { return null; }
				@Override public Context getContext() { return mainActivity; }
				@Override public void bitmapDelegate(Bitmap bm, int position, int id) {}
				
			};
			final PrivacyManager privacyManager = new PrivacyManager();
			askPrivacy.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					Button positive = askPrivacy.getButton(AlertDialog.BUTTON_POSITIVE);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							boolean isPublic;
							isPublic = switchPrivate.isChecked();
							// The switch means public, so its negation is sent as the private
							// flag.
							privacyManager.updatePrivacy(!isPublic);
							
							askPrivacy.dismiss();
							// Tags are asked for right after the update is sent, without waiting
							// for its reply.
							askForTags();
						}
					});
				}
			});
			askPrivacy.show();
    	}
    	
    	private void askForTags() {
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.progress_please_wait));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
    		
    		// Ask for tags
    		event.getTags(user.getTokenID(), new DefAPI( new Delegate() {
				
				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
					// Dismissed before the status is checked, so every outcome removes it.
					progressDialog.dismiss();
					
					if (hasInternet) {
						if (response.getStatusLine().getStatusCode() == 200) {
							try {
								// Listar tags
								JSONArray tags = result.getJSONArray("data");
								// With no tags offered, the event is entered at once.
								if (tags.length() == 0) {
									globalContents.setCurrentEvent(event);
									globalContents.storeCurrentEventForSession();
									Intent intent = new Intent(mainActivity, EventActivity.class);
									mainActivity.startActivity(intent);
									mainActivity.finish();
								} else {
									List<TagsAdapter.Data> dataList = new ArrayList<TagsAdapter.Data>();
									
									for (int i = 0; i < tags.length(); i++) {
										TagsAdapter.Data data = new TagsAdapter.Data();
										data.tagID = tags.getJSONObject(i).getInt("tagID");
										data.name = tags.getJSONObject(i).getString("name");
										// The colour text goes through Color.parseColor, so it
										// must be in a form that method accepts, such as
										// "#RRGGBB".
										data.color = Color.parseColor(tags.getJSONObject(i).getString("color"));
										
										dataList.add(data);
									}
									
									View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_select_tags, null);
									// Like the other dialogs, OK is given a null listener here and
									// rewired in onShow, so a selection that is too small leaves
									// the dialog open.
									final AlertDialog askTags = new AlertDialog.Builder(getActivity())
											.setTitle(R.string.tagsDialogTitle)
											.setView(layout)
											.setPositiveButton("OK", null)
											.setCancelable(false)
											.create();		
									final ListView listView = (ListView) layout.findViewById(R.id.list);
									final TagsAdapter adapter = new TagsAdapter(getActivity(), dataList);
									final TextView errorText = (TextView) layout.findViewById(R.id.error);
									final List<String> selectedItems = new ArrayList<String>();
									
									listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
									listView.setAdapter(adapter);
									askTags.setOnShowListener(new DialogInterface.OnShowListener() {
										@Override
										public void onShow(DialogInterface dialogInterface) {
											Button positive = askTags.getButton(AlertDialog.BUTTON_POSITIVE);
											positive.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													// The sparse array can also hold positions that were
													// checked and then unchecked, with a false value;
													// only true entries are collected.
													SparseBooleanArray checked = listView.getCheckedItemPositions();
													selectedItems.clear();
													
													for (int i = 0; i < checked.size(); i++) {
														// Item position in adapter
														int position = checked.keyAt(i);
														// Ids are kept as strings of adapter.getItemId. The
														// dismiss listener matches them against each tag's
														// "tagID" text, so they line up only when getItemId
														// yields the tag id.
														if (checked.valueAt(i)) selectedItems.add(String.valueOf(adapter.getItemId(position)));
													}
													
													// At least two tags (all of them when fewer are
													// offered) must be selected before the dialog can
													// close.
													if (selectedItems.size() < Math.min(2, adapter.getCount())) {
														// The dialog stays open and shows its error text
														// until enough tags are chosen.
														errorText.setVisibility(View.VISIBLE);
													} else {
														askTags.dismiss();
													}
												}
											});
										}
									});
									askTags.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											// The chosen tags are kept on the device as well (the
											// people were preloaded before they were chosen), so
											// the profile shows them.
											for (int i = 0; i < tags.length(); i++) {
												JSONObject tagJson = tags.optJSONObject(i);
												if (selectedItems.contains(tagJson.optString("tagID"))) {
													Tag tag = new Tag(tagJson.optInt("tagID"), event.getEventID(), tagJson.optString("name"), tagJson.optString("color"));
													tag.saveToBD(mainActivity);
													user.bindTag(tag, mainActivity);
												}
											}
											
											// One add-tag request is sent per selected id; the
											// replies are not checked.
											new UpdateTags(selectedItems);
											
											// The lock is released before entering the event,
											// because the flag is static and would outlive the
											// finished activity.
											lockLoadEvent = false;
									    	globalContents.setCurrentEvent(event);
									    	globalContents.storeCurrentEventForSession();
									    	Intent intent = new Intent(mainActivity, EventActivity.class);
									    	mainActivity.startActivity(intent);
									    	mainActivity.finish();
										}
									});
									askTags.show();
								}
							} catch (JSONException e) { 
								// Unparseable tag data is shown as a network problem, and the flow
								// stops with the lock released.
								lockLoadEvent = false;
								e.printStackTrace();
								mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
							} 
						} else {
							lockLoadEvent = false;
							mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						}
					} else {
						lockLoadEvent = false;
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
					}
				}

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
			} ));
    	}
    }
    
    /**
     * Updates the user's headline
     *
     */
    class UpdateHeadline implements Delegate {
    	
    	/**
    	 * The headline is saved locally first; then only the "headline" field is sent to the
    	 * server. The reply is ignored, so a failed upload leaves just the local change.
    	 */
    	public UpdateHeadline(String headline) {
    		String[] fields = { "headline" };
			user.setHeadline(headline);
			user.saveToBD(getActivity());
			try {
				// The edit call takes a list of field names; the reflection errors it can throw
				// are only logged.
				user.edit(fields, new DefAPI(this));
			} catch (NoSuchFieldException e) { e.printStackTrace(); 
			} catch (IllegalAccessException e) { e.printStackTrace();
			}
    	}
    	
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			
		}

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
    }
    
    class UpdateTags implements Delegate {
    	
    	/**
    	 * All add-tag requests share one DefAPI; an empty list sends nothing, and replies are
    	 * ignored.
    	 */
    	public UpdateTags(List<String> tagIDs) {
    		DefAPI defAPI = new DefAPI(this);
    		
			for (String tagID : tagIDs) {
				user.addTag(tagID, defAPI);
			}
    	}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
			
		}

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
    }
    
    /** Events list **/
    private EventsLoader eventsLoader;
    /**
     * Loads the event list from the server and fills either the main or the search adapter. Paging
     * state is kept separately for the main list (offset, counter, firstLoad) and for search
     * (searchOffset, searchCounter, firstLoadForSearch).
     */
    class EventsLoader implements Delegate, android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    	
    	private DefAPI api;
    	/**
    	 * The current search text, set on every text change and on submit.
    	 */
    	public String searchQuery;
    	/**
    	 * While true, the next main-list page replaces the adapter's data instead of being
    	 * appended.
    	 */
    	public boolean firstLoad = true;
    	/**
    	 * Number of main-list pages received since the last refresh.
    	 */
    	public int counter = 0;
    	/**
    	 * Chooses both the API used (search or list) and the adapter that receives results.
    	 */
    	public boolean isInSearch = false;
    	public boolean firstLoadForSearch = true;
    	/**
    	 * Set while a search request is pending and cleared when an "event/find" reply arrives, so
    	 * a second submit does not start another search meanwhile.
    	 */
    	public boolean loading = false;
    	public int searchOffset = 0;
    	public int searchCounter = 0;

    	/**
    	 * Connects the refresh gesture, shows the stored events straight away, and then adds the
    	 * scroll and search listeners.
    	 */
    	public EventsLoader() {
    		mPullToRefreshLayout.setOnRefreshListener(this);
    		api = new DefAPI(this);
    		
    		showStoredEvents();
    		
    		eventsList.setOnScrollListener(new EndlessScrollListener() {
    			@Override
    			public void onLoadMore(int page, int totalItemsCount) {
    				// Only fetch more pages once more than 10 items are listed
    				if (totalItemsCount > 10) {
    					// Set before the request, so that requestResults treats an empty extra
    					// page as the end of the list rather than as an empty list.
    					infiniteScroll = true;
    					mainActivity.unavailableContentHandler.dismiss();

    					if (!isInSearch) {
    						if (user != null)
    							Event.getEventsForPerson(user.getTokenID(), "best-fit", offset, api); 
    						else
    							Event.getEvents(offset, api);
    					} else {
    						if (user != null)
    							Event.find(user.getTokenID(), searchQuery, searchOffset, api);
    						else
    							Event.find(searchQuery, searchOffset, api);
    					}
    				}
    			}
    		});
    		
    		editSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

    			// A non-empty query switches to the search adapter; only queries of 3 or more
    			// characters are sent. For example, "ab" switches the adapter but fetches nothing,
    			// while "abc" fetches from offset 0 unless a search is already pending.
    			private void search() {
    				if (searchQuery.length() > 0) {
    					isInSearch = true;
    					eventsList.setAdapter(searchAdapter);
    				} else {
    					isInSearch = false;
    					eventsList.setAdapter(adapter);
    				}
    				
    				if (searchQuery.length() < 3) {
    				} else {
    					if (!loading) {
    						loading = true;
    						searchOffset = 0;
    						searchCounter = 0;
    						
    						mainActivity.unavailableContentHandler.dismiss();
    						if (user != null)
    							Event.find(user.getTokenID(), searchQuery, searchOffset, api);
    						else
    							Event.find(searchQuery, searchOffset, api);
    					}
    				}
    			}
    			
				@Override
				public boolean onQueryTextSubmit(String query) {
					mainActivity.unavailableContentHandler.dismiss();
					// Submits are ignored until the first main page has arrived.
					if (!firstLoad) {
						firstLoadForSearch = true;
						searchQuery = query;

						if (searchQuery.equals("")) {
							isInSearch = false;
							eventsList.setAdapter(adapter);
						} else {
							search();
							eventsList.setAdapter(searchAdapter);
						}
						
						GlobalContents.dismissKeyboard(mainActivity);
					}

					return false;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Typing only records the text. Searches start on submit, and clearing the
					// field returns to the main list.
					searchQuery = query;
					
					if (searchQuery.equals("")) {
						mainActivity.unavailableContentHandler.dismiss();
						isInSearch = false;
						eventsList.setAdapter(adapter);
						
						GlobalContents.dismissKeyboard(mainActivity);
					}
					
					return true;
				} 
    		});
    	}
    
    	/**
    	 * Shows at most the first 25 stored events and brings up the no-content view when there
    	 * are none. Dates and the approved flag are stored as text and parsed here, so a
    	 * non-numeric value would throw.
    	 */
    	private void showStoredEvents() {
    		List<EventsAdapter.Data> eventList = new ArrayList<EventsAdapter.Data>();
    		
    		if (events == null) events = new ArrayList<Event>();
    		int len = events.size();
    			
    		if (len == 0) mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
    		for (int i = 0; i < len && i < 25; i++) {
    			Event singleEvent = events.get(i);
    			
    			EventsAdapter.Data data = new EventsAdapter.Data();
    			data.eventHash = singleEvent.getNickname();
    			data.imageUri = singleEvent.getCover();
    			data.id = String.valueOf(singleEvent.getEventID());
    			data.name = singleEvent.getName();
    			data.dateBegin = Long.parseLong(singleEvent.getDateBegin());
    			data.dateEnd = Long.parseLong(singleEvent.getDateEnd());

    			data.city = singleEvent.getCity();
    			data.state = singleEvent.getState();
    			data.approved = Integer.parseInt(singleEvent.getApproved());
    			
    			eventList.add(data);
    		}
    		adapter.setDataList(eventList);
    	}
    	
    	/**
    	 * Shows the spinner and requests the page for the current mode: a search or the plain
    	 * list, with or without the user's token.
    	 */
    	private void loadEvents() {   	
    		mPullToRefreshLayout.setRefreshing(true);
    		mainActivity.unavailableContentHandler.dismiss();
    		
			if (!isInSearch) {
				if (user != null)
					Event.getEventsForPerson(user.getTokenID(), "best-fit", offset, api);
				else
					Event.getEvents(offset, api);
			} else {
				if (user != null)
					Event.find(user.getTokenID(), searchQuery, searchOffset, api);
				else
					Event.find(searchQuery, searchOffset, api);
			}
    	}
    	@Override
    	public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String value) {
    		// value names the request that answered; only a search reply clears the pending-search
    		// flag.
    		if (value.equals("event/find")) loading = false;
    		// Every response releases the entry lock, including the one taken in onActivityResult
    		// for request code 8. An entry flow this response starts takes it again.
    		lockLoadEvent = false;
    		if (hasInternet) {
    			switch (response.getStatusLine().getStatusCode()) {
    			case 200:
    				List<EventsAdapter.Data> eventList = new ArrayList<EventsAdapter.Data>();
    						
    				try {
    					JSONArray events = result.getJSONArray("data");
    					int len = events.length();
    					
    					// No events available
    					if (!isInSearch) {
    						// An empty first page, not caused by scrolling, shows the no-content
    						// view.
    						if (len == 0 && firstLoad && !infiniteScroll) mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
    					} else {
    						if (len == 0 && firstLoadForSearch && !infiniteScroll) mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
    					}
    					
    					int shown = 0;
    	    			for (int i = 0; i < len; i++) {
    	    				Event singleEvent = new Event(events.getJSONObject(i));
    	    				shown++;
    	    				
    	    				// Create or update event
    	    				eventDao.createOrUpdate(singleEvent);
    	    				
    	    				EventsAdapter.Data data = new EventsAdapter.Data();
    	    				data.eventHash = singleEvent.getNickname();
    	    				data.imageUri = singleEvent.getCover();
    	    				data.id = String.valueOf(singleEvent.getEventID());
    	    				data.name = singleEvent.getName();
    	    				data.dateBegin = Long.parseLong(singleEvent.getDateBegin());
    	    				data.dateEnd = Long.parseLong(singleEvent.getDateEnd());
    	    				
    	    				data.city = singleEvent.getCity();
    	    				data.state = singleEvent.getState();
    		    			data.approved = Integer.parseInt(singleEvent.getApproved());
    		    			
    	    				eventList.add(data);
    					}
    					
    					if (shown == 0 && !infiniteScroll) mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);

						if (!isInSearch) {
							// Assumes pages of 25. For example, a first page of 25 gives offset 25
							// and counter 1, and a second page of 10 gives offset 35 and counter
							// 2.
							offset = (counter * 25) + len;
							counter++;
						} else {
							searchOffset = (searchCounter * 25) + len;
							searchCounter++;
						}
						
						// Reset only after a successfully parsed page; an error keeps the scroll
						// flag set.
						infiniteScroll = false;
						
						mPullToRefreshLayout.setRefreshing(false);
						if (!isInSearch) {
							if (firstLoad) {
								adapter.setDataList(eventList);
								firstLoad = false;
								
								// When the first page holds exactly one event, it is entered
								// automatically: through sign-in if nobody is signed in, otherwise
								// through loadEventFlow with the lock taken.
								if (eventList.size() == 1)
					            {
					            	if (user == null)
					            	{
					            		Intent intent = new Intent(getActivity(), SignInActivity.class);
					            		startActivityForResult(intent, Codes.FOR_LOGIN_AND_EVENT);
					            		lastEventClickedID = Integer.valueOf(eventList.get(0).id);
					            		GlobalContents.slideTransitionBegin(getActivity());
									}
					            	else
					            	{	
						            	lockLoadEvent = true;
						            	loadEventFlow(Integer.valueOf(eventList.get(0).id));
						            }
					            }
							} else adapter.addToDataList(eventList);
		    				// The adapter is set again with a first page (the list starts at the
		    				// top) or when search has replaced it; with a later page, that would
		    				// scroll the list back to the top.
		    				if (counter == 1 || eventsList.getAdapter() != adapter) eventsList.setAdapter(adapter);
						} else {
							// The search list follows the same rules: its first page replaces the
							// data and later pages are appended.
							if (firstLoadForSearch) {
			    				searchAdapter.setDataList(eventList);
			    				firstLoadForSearch = false;
			    			} else searchAdapter.addToDataList(eventList);
			    			if (searchCounter == 1 || eventsList.getAdapter() != searchAdapter) eventsList.setAdapter(searchAdapter);
						}
					} catch (SQLException e) {
						// Database and parsing failures are both shown as a network problem.
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						e.printStackTrace();
					} catch (JSONException e) {
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						e.printStackTrace();
					}
					break;
    			default:
    				mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
    			}
    		} else {
				mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
    		}
    		
    		// Runs on every path, so the spinner always stops when a reply arrives.
    		mPullToRefreshLayout.setRefreshing(false);
    	}
    	@Override public DefAPI getAPI() { return null; }

    	@Override public Context getContext() { return mainActivity; }
    	
    	@Override 
		public void onRefresh() {
    		mPullToRefreshLayout.setRefreshing(true);
			counter = 0;
			offset = 0;
			searchOffset = 0;
			events = null;
			searchCounter = 0;
			firstLoad = true;
			firstLoadForSearch = true;
			
			loadEvents();
    	}
		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}
    }
}
