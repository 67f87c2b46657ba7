/*
 * Shows one lecture inside LectureActivity: its name, description, time range, place and speakers,
 * plus action rows that open related screens, add the lecture to a calendar, or send a message or
 * feedback. The lecture comes either from GlobalContents, where an earlier screen placed it, or,
 * after a restore, from the ORMLite database by the id saved in onSaveInstanceState. Which action
 * rows and menu items appear depends on three things: whether a user is signed in, whether that
 * user is staff, and which CompanyTool features are on. The inner Delegate classes pass themselves
 * to a DefAPI to start a request and get the reply in requestResults. There, HTTP 200 updates
 * local data and the UI, and any other status or no connection shows the activity's no-network
 * content.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.LectureCommentsActivity;
import com.dalmeria.inevent.PresenceActivity;
import com.dalmeria.inevent.QuestionerActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewButton;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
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
 * Suppresses lint warnings for the SimpleDateFormat built without an explicit locale and for
 * newer-API calls such as the CalendarContract extras.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class LectureFragment extends Fragment
{
	// The host activity, cast in onCreate; every click handler, menu action and network callback
	// reaches the event, tracking and no-network handler through it, so hosting this fragment
	// elsewhere fails with ClassCastException.
	private LectureActivity mainActivity = null;
	public ScrollView scrollView = null;
	// Set once in onCreateView and read by every later step, from elaborateView to the network
	// delegates.
	private Lecture lecture = null;
	private View rootView = null;
	private GlobalContents globalContents;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	private AlertDialog dialog = null;
	// Rating sent by SendFeedback; it stays 3 unless the rating bar in sendFeedback's dialog is
	// moved.
	private int lectureRate = 3;
	private Person user = null;
	private CompanyTool companyTool = null;
	// Checked only in elaborateView, so it must be set before the view is created to receive the
	// scroll view.
	private LoadedScrollViewListener loadedScrollViewListener = null;
	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;
	private Dao<Speaker, Integer> speakerDao = null;
	// Replaced wholesale, by lecture.getSpeakers() in manageSpeakers or by a fresh list built in
	// LoadSpeakersAsync, rather than mutated in place.
	private List<Speaker> speakerList = new ArrayList<Speaker>();
	// Looked up in elaborateView; each optional action is paired with one divider, and the two are
	// hidden together when its company tool is off.
	private View layoutSpeakers = null, actionSeeQuestions = null,
	actionAddCalendar = null, actionSeeQuizzes = null, actionSeeComments = null,
	actionSendFeedback = null, actionSendMessage = null, actionSeePeople = null,
	groupActionAttendee = null, groupActionStaff = null,
	calendarQuizzesDivider = null, quizzesQuestionDivider = null,
	questionCommentsDivider = null, commentsFeedbackDivider = null,
	organizerToolsDivider = null, actionDownloadMaterial = null;
	private ListView listSpeakers = null;
	private SpeakerAdapter speakersAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		// Captured before onCreateView runs, which needs it for GlobalContents, the DAOs and the
		// action bar.
		mainActivity = (LectureActivity) getActivity();
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only the id is kept; on re-creation onCreateView reloads the whole lecture and its
		// speakers from the database.
		outState.putInt("lectureID", lecture.getActivityID());		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		user = globalContents.getAuthenticatedUser();
		companyTool = GlobalContents.getCompanyTool(getActivity());
		
		// A saved state means the fragment was re-created, so the lecture is reloaded from the
		// database rather than read from GlobalContents.
		if (savedInstanceState != null)
		{
			int id = savedInstanceState.getInt("lectureID");
			
			dh = ContentHelper.getDbHelper(mainActivity);
			
			try
			{
				lectureDao = dh.getLectureDao();
				speakerDao = dh.getSpeakerDao();
				
				// If no row has this id, queryForId gives null, the next call throws
				// NullPointerException, and the second catch finishes the activity.
				lecture = lectureDao.queryForId(id);
				
				lecture.populateSpeakers(dh);
				
				// Republishes the reloaded object so code reading GlobalContents sees the same
				// lecture this fragment shows.
				globalContents.setCurrentLecture(lecture);
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
				mainActivity.finish();
				// Returning null gives the fragment no view while the activity finishes.
				return null;
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				mainActivity.finish();
				return null;
			}
		}
		else
		{
			// First creation: the lecture was chosen by a previous screen through GlobalContents;
			// with none set, a toast is shown and the screen closes.
			lecture = globalContents.getCurrentLecture();
			
			if (lecture == null)
			{
				ToastHelper.make(R.string.toastActivityInexistent, mainActivity);
				mainActivity.finish();
				return null;
			}
			
			dh = ContentHelper.getDbHelper(mainActivity);

			try
			{
				lectureDao = dh.getLectureDao();
				speakerDao = dh.getSpeakerDao();
				
				lecture.populateSpeakers(dh);
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
				mainActivity.finish();
			}
		}
		
		// Kept so deleteLecture and sendFeedback can inflate their dialog layouts later with the
		// same parent.
		this.inflater = inflater;
		this.container = container;
		
		mainActivity.getSupportActionBar().setTitle(R.string.Lecture);
		
		return elaborateView();
	}
	
	private View elaborateView()
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_lecture, container, false);
		
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		
		// The listener gets the scroll view before any content is filled in.
		if (loadedScrollViewListener != null)
			loadedScrollViewListener.loaded(scrollView);
		
		final TextView lectureName = (TextView) rootView.findViewById(R.id.lectureName),
		lectureDescription = (TextView) rootView.findViewById(R.id.lectureDescription);
		final TextView lectureDuration = (TextView) rootView.findViewById(R.id.lectureDuration);
		final TextView lecturePlace = (TextView) rootView.findViewById(R.id.lecturePlace);
		
		groupActionStaff = rootView.findViewById(R.id.actionStaff);
		groupActionAttendee = rootView.findViewById(R.id.actionAttendee);
		actionSeePeople = rootView.findViewById(R.id.actionSeePeople);
		actionSendMessage = rootView.findViewById(R.id.actionSendMessage);
		actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
		actionSeeComments = rootView.findViewById(R.id.actionSeeComments);
		actionSeeQuizzes = rootView.findViewById(R.id.actionSeeQuizzes);
		actionAddCalendar = rootView.findViewById(R.id.actionAddCalendar);
		actionSeeQuestions = rootView.findViewById(R.id.actionSeeQuestions);
		layoutSpeakers = rootView.findViewById(R.id.layoutSpeakers);
		listSpeakers = (ListView) rootView.findViewById(R.id.listSpeakers);
		calendarQuizzesDivider = rootView.findViewById(R.id.calendarQuizzesDivider);
		quizzesQuestionDivider = rootView.findViewById(R.id.quizzesQuestionDivider);
		questionCommentsDivider = rootView.findViewById(R.id.questionCommentsDivider);
		commentsFeedbackDivider = rootView.findViewById(R.id.commentsFeedbackDivider);
		organizerToolsDivider = rootView.findViewById(R.id.organizerToolsDivider);
		
		// Role rules, example: no user hides both groups; a signed-in attendee loses only the
		// staff group; a staff user keeps both and sees the questions row relabelled as managing
		// questions.
		if (user == null)
		{
			groupActionStaff.setVisibility(View.GONE);
			groupActionAttendee.setVisibility(View.GONE);
		}
		
		if (user != null && !user.isStaff(mainActivity))
		{
			groupActionStaff.setVisibility(View.GONE);
		}
		else if (user != null && user.isStaff(mainActivity))
		{
			TextView textSeeQuestions = (TextView) rootView.findViewById(R.id.textSeeQuestions);
			textSeeQuestions.setText(R.string.buttonManageQuestions);
		}
		
		// Each disabled CompanyTool feature hides its action row and the divider next to it.
		if (!companyTool.isPresence())
		{
			actionSeePeople.setVisibility(View.GONE);
			organizerToolsDivider.setVisibility(View.GONE);
		}
		
		if (!companyTool.isComment())
		{
			actionSeeComments.setVisibility(View.GONE);
			questionCommentsDivider.setVisibility(View.GONE);
		}
		
		if (!companyTool.isQuestion())
		{
			actionSeeQuestions.setVisibility(View.GONE);
			quizzesQuestionDivider.setVisibility(View.GONE);
		}
		
		if (!companyTool.isQuiz())
		{
			actionSeeQuizzes.setVisibility(View.GONE);
			calendarQuizzesDivider.setVisibility(View.GONE);
		}
		
		if (!companyTool.isFeedback())
		{
			actionSendFeedback.setVisibility(View.GONE);
			commentsFeedbackDivider.setVisibility(View.GONE);
		}
		
		lectureName.setText(lecture.getName());
		
		// An empty description hides the field instead of leaving a blank gap.
		if (lecture.getDescription().equals(""))
			lectureDescription.setVisibility(View.GONE);
		else
			lectureDescription.setText(lecture.getDescription());
		
		// Parte de data e horário
		Calendar dateBegin = new GregorianCalendar();
		Calendar dateEnd = new GregorianCalendar();
		// Dates are stored as Unix seconds in a string; for example "1400000000" becomes
		// 1400000000000 ms before being set on the calendar.
		dateBegin.setTime(new Timestamp(Long.parseLong(lecture.getDateBegin()) * 1000L));
		dateBegin.setTimeZone(TimeZone.getDefault());
		dateEnd.setTime(new Timestamp(Long.parseLong(lecture.getDateEnd()) * 1000L));
		dateEnd.setTimeZone(TimeZone.getDefault());
		// Seconds are zeroed; only hours and minutes are printed below.
		dateBegin.set(Calendar.SECOND, 0);
		dateEnd.set(Calendar.SECOND, 0);
		
		// Produces a 24-hour range such as "09:00 ~ 10:30", underlined in full because tapping it
		// opens the calendar editor.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		SpannableString duration = new SpannableString(format
			.format(dateBegin.getTime())
			+ " ~ "
			+ format.format(dateEnd.getTime()));
		
		duration.setSpan(new UnderlineSpan(), 0, duration.length(), 0);
		lectureDuration.setText(duration);
		
		// With no lecture location, the host event's address is shown instead.
		if (lecture.getLocation().equals(""))
			lecturePlace.setText(mainActivity.currentEvent.getAddress());
		else
			lecturePlace.setText(lecture.getLocation());
		
		actionSendFeedback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Records the screen visit with the event id, a screen path, the lecture id and
				// the current time in milliseconds, before opening the feedback screen for this
				// lecture id.
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(),
				"screen/activity/feedback", lecture.getActivityID(), (new Date()).getTime()));

				Intent intent = new Intent(getActivity(),
					DialogFeedbackActivity.class);
				intent.putExtra("activityID", lecture.getActivityID());
				startActivity(intent);
			}
		});
		
		// The comments, questions, people and quizzes screens are started with no extras, unlike
		// the feedback and message actions, which pass the lecture id.
		actionSeeComments.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent comments = new Intent(mainActivity,
					LectureCommentsActivity.class);
				mainActivity.startActivity(comments);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});
		
		actionSendMessage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(mainActivity, SendMessageActivity.class);
				intent.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
				intent.putExtra("LECTURE", lecture.getActivityID());
				// Started through the host so its result comes back to LectureActivity under
				// Codes.FOR_SEND_MESSAGE.
				mainActivity.startActivityForResult(intent, Codes.FOR_SEND_MESSAGE);
				mainActivity.overridePendingTransition(R.animator.schedule_selector_transition,
					R.animator.schedule_selector_transition_back);
			}
		});
		
		actionSeeQuestions.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent questions = new Intent(mainActivity,
					QuestionerActivity.class);
				mainActivity.startActivity(questions);
				GlobalContents.slideTransitionBegin(mainActivity);
			}

		});

		actionSeePeople.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent presence = new Intent(mainActivity,
					PresenceActivity.class);
				mainActivity.startActivity(presence);
				GlobalContents.slideTransitionBegin(mainActivity);
			}

		});
		
		actionSeeQuizzes.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent quiz = new Intent(mainActivity,
					QuizActivity.class);
				mainActivity.startActivity(quiz);
				GlobalContents.slideTransitionBegin(mainActivity);
			}

		});
		
		// Opens the calendar editor only when the finger lifts; other touch actions return false
		// and are left to the view's own handling.
		lectureDuration.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					displayCalendar();
					return true;
				}
				else
					return false;
			}
		});

		actionAddCalendar.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				displayCalendar();
			}
		});
		
		// The speaker id is read from the ViewHolder that SpeakerAdapter tags on each row, not
		// looked up by position.
		listSpeakers.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
				int position, long id)
			{
				int speakerID = ((SpeakerAdapter.ViewHolder) v.getTag()).speaker
					.getSpeakerID();
				
				Intent intent = new Intent(mainActivity, SpeakerActivity.class);
				intent.putExtra("speakerID", speakerID);
				mainActivity.startActivity(intent);
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});
		
		// Speakers are filled last, after every other view reference has been assigned.
		manageSpeakers();
		
		return rootView;
	}
	
	// Must be called before the view is created; elaborateView is the only place the listener is
	// invoked.
	public void setLoadedScrollViewListener(LoadedScrollViewListener loadedScrollViewListener)
	{
		this.loadedScrollViewListener = loadedScrollViewListener;
	}
	
	// Single callback that receives the fragment's scroll view once the layout is inflated.
	public static abstract class LoadedScrollViewListener
	{
		public abstract void loaded(ScrollView scrollView);
	}
	
	// The speakers section starts hidden and is shown only when the list is non-empty. Otherwise
	// LoadSpeakers requests the list from the server, and its async task shows the section if
	// anything comes back.
	private void manageSpeakers()
	{
		speakerList = lecture.getSpeakers();
		
		layoutSpeakers.setVisibility(View.GONE);
		
		if (speakerList.size() > 0)
		{
			speakersAdapter = new SpeakerAdapter(speakerList, mainActivity);
			listSpeakers.setAdapter(speakersAdapter);
			layoutSpeakers.setVisibility(View.VISIBLE);
		}
		else {
			// The constructor sends the request itself, so nothing else is needed here.
			new LoadSpeakers();
		}
	}
	
	// Opens the system calendar's event editor, prefilled through an ACTION_EDIT intent with the
	// event item type. Begin and end are converted from seconds to milliseconds, as in
	// elaborateView, and name, description and location are copied, even when location is empty.
	private void displayCalendar()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(
			CalendarContract.EXTRA_EVENT_BEGIN_TIME, 
			Long.parseLong(lecture.getDateBegin()) * 1000);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
		intent.putExtra(
			CalendarContract.EXTRA_EVENT_END_TIME, 
			Long.parseLong(lecture.getDateEnd()) * 1000);
		intent.putExtra(CalendarContract.Events.TITLE, lecture.getName());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, lecture.getDescription());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, lecture.getLocation());
		startActivity(intent);
	}
	
	// The menu is cleared and rebuilt on each call. Staff get the full lecture menu, attendees a
	// reduced one, and with no user nothing is inflated.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		
		if (user != null && user.isStaff(mainActivity))
		{
			inflater.inflate(R.menu.lecture, menu);
		}
		else if (user != null)
		{
			inflater.inflate(R.menu.attendee_lecture, menu);
		}
		
		// Example: if the event begins at 10:00 and it is 09:00, share is hidden; from 10:00 on it
		// shows. The user check ensures a menu holding the share item was inflated.
		if (companyTool.isShareOnlyEventDay() && user != null)
		{
			Calendar eventBeginCal = new GregorianCalendar(TimeZone.getDefault());
			eventBeginCal.setTimeInMillis(Long
				.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000L);
			
			Calendar nowCal = new GregorianCalendar(TimeZone.getDefault());
			
			if (nowCal.before(eventBeginCal))
			{
				menu.findItem(R.id.action_share).setVisible(false);
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Role-specific items are handled first. The shared switch below then handles home and
		// share for everyone, so home reaches finish in both switches.
		if (user != null && user.isStaff(mainActivity))
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					mainActivity.finish();
					break;
					
				case R.id.action_refresh:
					mainActivity.onRefresh();
					break;
	
				case R.id.action_edit:
					FragmentTransaction ftEdit = mainActivity.getSupportFragmentManager()
					.beginTransaction();
					
					// The current fragment is removed and the edit fragment added in two
					// transactions. currentFragment is updated so the host can remove the edit
					// fragment later the same way.
					ftEdit.remove(mainActivity.currentFragment)
					.commit();
					
					mainActivity.currentFragment = new LectureEditFragment();
					
					mainActivity.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, mainActivity.currentFragment)
					.commit();
					break;
	
				case R.id.action_remove:
					// Only shows a confirmation; the server call happens in DeleteLecture once the
					// user confirms.
					deleteLecture();
					break;
			}
		}
		else if (user != null)
		{
			switch (item.getItemId())
			{
				case android.R.id.home:
					mainActivity.finish();
					break;
					
				case R.id.action_refresh:
					mainActivity.onRefresh();
					break;
			}
		}
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				mainActivity.finish();
				break;
				
			case R.id.action_share:
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(),
					"action/share/activity", lecture.getActivityID(), (new Date()).getTime()));

				// The hashtag is built from the event nickname, so a nickname "conf" gives "#conf"
				// in both share texts.
				String twitter = "@exampleapp", hashtag = "#" + mainActivity.currentEvent.getNickname();
				
				String twitterText = String.format(mainActivity.getString(R.string.twitter_lecture_share),
					twitter, hashtag, lecture.getName());
				String facebookText = String.format(mainActivity.getString(R.string.facebook_lecture_share),
					hashtag,
					lecture.getName(),
					"http://events.example/" + mainActivity.currentEvent.getNickname() + "/#event/" + lecture.getActivityID());
				
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				// The image/jpeg type is used only to discover apps that accept shares; the
				// intents actually sent below are text/plain.
				intent.setType("image/jpeg");
				
				PackageManager pm = mainActivity.getPackageManager();
				List<ResolveInfo> resInfo = pm.queryIntentActivities(intent,
					0);
				if (!resInfo.isEmpty())
				{
					int count = 0;
					
					// Only apps whose package names contain one of three substrings are kept. Two
					// of them get facebookText and one gets twitterText; every other app is
					// skipped.
					for (ResolveInfo resolveInfo : resInfo)
					{
						String packageName = resolveInfo.activityInfo.packageName;
						Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
						targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						targetedShareIntent.setType("text/plain");
					
						if (packageName.contains("facebook"))
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
						else if (packageName.contains("twitter"))
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
						else if (packageName.contains("whatsapp"))
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
						else
							continue;
						
						targetedShareIntent.setPackage(packageName);
						targetedShareIntents.add(targetedShareIntent);
						count++;
					}
					
					if (count == 0)
					{
						ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
					}
					else
					{
						// Example with three matching apps: the first becomes the chooser's main
						// intent, and the remaining two are added as initial intents, so exactly
						// those three appear.
						Intent chooserIntent = Intent.createChooser(targetedShareIntents
							.remove(0), "Share with");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							targetedShareIntents.toArray(new Parcelable[] {}));
						this.startActivity(chooserIntent);
					}
				}
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	// Asks the server for this lecture's speakers with the signed-in user's token. With no user,
	// no request is sent and the speakers section stays hidden.
	class LoadSpeakers implements Delegate
	{
		public LoadSpeakers()
		{
			if (globalContents.getAuthenticatedUser() != null)
				lecture.findSpeakers(globalContents.getAuthenticatedUser()
				.getTokenID(), new DefAPI(this));
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
			JSONObject result, String value)
		{
			// HTTP 200 parses the reply; any other status, or no connection, shows the host's
			// no-network content.
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
					case HttpURLConnection.HTTP_OK:

						// Parsing and database writes run in doInBackground, off the UI thread.
						// onPostExecute then runs on the UI thread to attach the adapter and show
						// the section.
						class LoadSpeakersAsync extends
						AsyncTask<String, String, String>
						{
							private JSONObject result;
							
							public LoadSpeakersAsync(JSONObject result)
							{
								this.result = result;
							}
							
							@Override
							protected String doInBackground(String... params)
							{
								try
								{
									final JSONArray data = result
									.getJSONArray("data");
									
									final int len = data.length();
									
									// A new list is assigned to the fragment field, which
									// onPostExecute reads once parsing ends.
									speakerList = new ArrayList<Speaker>();
									
									for (int i = 0; i < len; i++)
									{
										final Speaker speaker = new Speaker(data
											.getJSONObject(i));
										
										try
										{
											// A failed database write is only logged; the speaker
											// is still bound to the lecture and listed.
											speakerDao.createOrUpdate(speaker);
										}
										catch (SQLException e)
										{
											e.printStackTrace();
										}
										
										speaker.bindLecture(lecture,
											mainActivity);
										
										speakerList.add(speaker);
									}
									
									// The lecture is saved once, after all its speakers have been
									// bound.
									lecture.saveToBD(mainActivity);
									
									publishProgress();
								}
								catch (JSONException e)
								{
									// Example: if the third entry fails to parse, the two speakers
									// already added are still shown; if "data" itself is missing,
									// the list is never replaced and nothing is shown.
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result)
							{
								if (speakerList.size() > 0)
								{
									speakersAdapter = new SpeakerAdapter(speakerList, mainActivity);
									listSpeakers.setAdapter(speakersAdapter);
									layoutSpeakers.setVisibility(View.VISIBLE);
								}
							}
						}

						// The string argument is ignored by doInBackground.
						new LoadSpeakersAsync(result).execute("");
						break;

					default:
						mainActivity.unavailableContentHandler
							.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			}
			else
			{
				mainActivity.unavailableContentHandler
					.show(UnavailableContent.Type.NO_NETWORK);
			}
		}
		
		@Override
		public DefAPI getAPI()
		{
			return null;
		}
		
		@Override
		public Context getContext()
		{
			return mainActivity;
		}
		
		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id)
		{
			
		}
	}
	
	// Fetches the lecture from the server, with the user's token when signed in and without it
	// otherwise. The first entry of "data" replaces the current lecture, is saved locally, and the
	// host is asked to rebuild its fragments.
	class RefreshLecture implements Delegate
	{
		/**
		 * Created before the constructor body runs, so the request below and getAPI use the same
		 * instance.
		 */
		private DefAPI api = new DefAPI(this);
		
		public RefreshLecture()
		{
			if (user != null)
			{
				lecture.get(user.getTokenID(), api);
			}
			else
			{
				lecture.get(api);
			}
		}
		
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
			JSONObject result, String value)
		{
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
					case HttpURLConnection.HTTP_OK:
						JSONArray data;
						try
						{
							data = result.getJSONArray("data");
							// Only the first element of "data" is used; a reply with an empty
							// array ends in the JSONException branch.
							Lecture thisLecture = new Lecture(
								data.getJSONObject(0));
							thisLecture.saveToBD(mainActivity);
							globalContents.setCurrentLecture(thisLecture);
							mainActivity.updateFragments();
						}
						catch (JSONException e)
						{
							mainActivity.unavailableContentHandler
							.show(UnavailableContent.Type.NO_NETWORK);
							e.printStackTrace();
						}
						break;
					default:
						mainActivity.unavailableContentHandler
						.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			}
			else
			{
				mainActivity.unavailableContentHandler
				.show(UnavailableContent.Type.NO_NETWORK);
			}
		}
		
		@Override
		public DefAPI getAPI()
		{
			return api;
		}
		
		@Override
		public Context getContext()
		{
			return mainActivity;
		}
		
		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id)
		{
			
		}
	}
	
	// Reached only through the staff menu's remove confirmation, so user is set when the
	// constructor reads its token.
	class DeleteLecture implements Delegate
	{
		public DeleteLecture()
		{
			DefAPI api = new DefAPI(this);
			
			lecture.remove(user.getTokenID(), api);
		}
		
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
			JSONObject result, String value)
		{
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
					case HttpURLConnection.HTTP_OK:
						// On success the local row is deleted by id. The caller then gets
						// FOR_REFRESH_OK to refresh its list, and the activity closes before the
						// toast is shown.
						Lecture.deleteFromBD(mainActivity, lecture.getActivityID());
						
						Intent resultIntent = new Intent();
						mainActivity.setResult(Codes.FOR_REFRESH_OK, resultIntent);
						mainActivity.finish();
						
						ToastHelper.make(
							R.string.toastEventSynchronizedSuccessfully,
							mainActivity);
						break;

					default:
						mainActivity.unavailableContentHandler
							.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			}
			else
			{
				mainActivity.unavailableContentHandler
					.show(UnavailableContent.Type.NO_NETWORK);
			}
		}

		@Override
		public DefAPI getAPI()
		{
			return null;
		}

		@Override
		public Context getContext()
		{
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id)
		{
			
		}
	}

	// Sends lectureRate as text, for example a 4.5-star rating truncated to 4 and sent as "4"; on
	// success the lecture is saved locally and a thank-you toast is shown.
	class SendFeedback implements Delegate
	{
		public SendFeedback()
		{
			DefAPI api = new DefAPI(this);

			lecture.feedback(user.getTokenID(),
				String.valueOf(lectureRate), api);
		}
		
		@Override
		public void requestResults(boolean hasInternet, HttpResponse response,
			JSONObject result, String value)
		{
			if (hasInternet)
			{
				switch (response.getStatusLine().getStatusCode())
				{
					case HttpURLConnection.HTTP_OK:
						lecture.saveToBD(mainActivity);
						ToastHelper.make(R.string.toastThanksFeedback,
							mainActivity);
						break;
					default:
						mainActivity.unavailableContentHandler
						.show(UnavailableContent.Type.NO_NETWORK);
						break;
				}
			}
			else
			{
				mainActivity.unavailableContentHandler
				.show(UnavailableContent.Type.NO_NETWORK);
			}
		}
		
		@Override
		public DefAPI getAPI()
		{
			return null;
		}
		
		@Override
		public Context getContext()
		{
			return mainActivity;
		}
		
		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id)
		{

		}
	}
	
	// Shows a confirmation dialog from a custom layout. The dialog is kept in a field so both
	// buttons can dismiss it, and Delete closes it before starting DeleteLecture.
	private void deleteLecture()
	{
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
		final View deleteView = inflater.inflate(R.layout.dialog_lecture_delete,
			container, false);

		NewButton delete = (NewButton) deleteView.findViewById(R.id.buttonOk),
			cancel = (NewButton) deleteView.findViewById(R.id.buttonCancel);

		dialogBuilder.setView(deleteView);
		dialog = dialogBuilder.create();
		dialog.show();
		
		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				new DeleteLecture();
			}
		});
	}

	// Builds the rating dialog. OK sends whatever lectureRate holds at that moment, the default 3
	// if the bar was not moved, and then closes the dialog.
	private void sendFeedback()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
		View feedbackView = inflater.inflate(R.layout.dialog_feedback,
			container, false);
		
		RatingBar ratingBar = (RatingBar) feedbackView.findViewById(R.id.ratingBar);
		Button buttonOk = (Button) feedbackView.findViewById(R.id.buttonOk);
		Button buttonCancel = (Button) feedbackView.findViewById(R.id.buttonCancel);

		ratingBar
		.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar rbar, float rating,
				boolean fromUser)
			{
				// The float rating is truncated toward zero, so half-star values round down.
				lectureRate = (int) rating;
			}
		});

		dialogBuilder.setView(feedbackView);

		dialog = dialogBuilder.create();
		dialog.show();

		buttonOk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				new SendFeedback();
				dialog.dismiss();
			}
		});
		
		buttonCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
}
