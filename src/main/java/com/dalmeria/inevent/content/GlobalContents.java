package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.sql.SQLException;

/**
 * App-wide state (signed-in user, current event, lecture and person, schedule day, chat listener), the image
 * loader and small UI helpers. The user and the current event are kept in the preferences, so a new
 * process (push, alarm) finds them again.
 */
public class GlobalContents {

	/** Told when a chat message from {@link #chatWithMemberID} arrives; called on a worker thread. */
	public interface OnChatReceivedListener {
		public void onReceive();
	}

	public static OnChatReceivedListener onChatReceivedListener = null;
	public static int chatWithMemberID = 0;

	private static GlobalContents globalContents = null;
	private static ScheduleFragment newScheduleFragment = null;
	private static final int currentScheduleDay = -1;

	public boolean fromLogin = false;

	private final Context context;
	private Person authenticatedUser = null;
	private boolean userLoaded = false;
	private Event currentEvent = null;
	private Lecture currentLecture = null;
	private Person currentPerson = null;

	private GlobalContents(Context context) {
		this.context = context;
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).build());
	}

	public static synchronized GlobalContents getGlobalContents(Context context) {
		if (globalContents == null)
			globalContents = new GlobalContents(context.getApplicationContext());
		return globalContents;
	}

	// USER

	public synchronized Person getAuthenticatedUser() {
		if (!userLoaded) {
			authenticatedUser = ContentHelper.loadUser(context);
			userLoaded = true;
		}
		return authenticatedUser;
	}

	public synchronized void setAuthenticatedUser(Person user) {
		authenticatedUser = user;
		userLoaded = true;
		ContentHelper.storeUser(context, user);
	}

	/** Forgets the signed-in user. */
	public static void signOut(Activity activity) {
		GlobalContents contents = getGlobalContents(activity);
		ContentHelper.clearUser(activity);
		contents.setAuthenticatedUser(null);
	}

	// EVENT, LECTURE, PERSON

	public synchronized Event getCurrentEvent() {
		if (currentEvent == null) {
			int eventID = ContentHelper.preferences(context).getInt("currentEvent", -1);
			if (eventID != -1) {
				try {
					currentEvent = ContentHelper.getDbHelper(context).getEventDao().queryForId(eventID);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return currentEvent;
	}

	public synchronized void setCurrentEvent(Event event) {
		currentEvent = event;
	}

	/** Keeps the current event's id, so that a later process opens the same event. */
	public synchronized void storeCurrentEventForSession() {
		ContentHelper.preferences(context).edit()
				.putInt("currentEvent", currentEvent != null ? currentEvent.getEventID() : -1).apply();
	}

	public boolean hasGivenCorrectPassword(Event event) {
		return ContentHelper.hasGivenCorrectPassword(context, event);
	}

	public Lecture getCurrentLecture() {
		return currentLecture;
	}

	public void setCurrentLecture(Lecture lecture) {
		currentLecture = lecture;
	}

	public Person getCurrentPerson() {
		return currentPerson;
	}

	public void setCurrentPerson(Person person) {
		currentPerson = person;
	}

	public static CompanyTool getCompanyTool(Context context) {
		return new CompanyTool();
	}

	// SCHEDULE

	public static boolean hasSetCurrentScheduleDay() {
		return currentScheduleDay != -1;
	}

	public static int getCurrentScheduleDay() {
		return currentScheduleDay;
	}

	public static void setNewScheduleFragment(ScheduleFragment fragment) {
		newScheduleFragment = fragment;
	}

	public static ScheduleFragment getNewScheduleFragment() {
		return newScheduleFragment;
	}

	// IMAGES

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/** With no image to load (null or ""), the view keeps what it shows, such as a cover's placeholder. */
	public void getImageLoader(String uri, ImageView view) {
		getImageLoader(uri, view, null);
	}

	public void getImageLoader(String uri, ImageView view, ImageLoadingListener listener) {
		if (uri == null || uri.equals("")) ImageLoader.getInstance().cancelDisplayTask(view);
		else ImageLoader.getInstance().displayImage(uri, view, listener);
	}

	// UI HELPERS

	public static void slideTransitionBegin(Activity activity) {
		activity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
	}

	public static void slideTransitionFinish(Activity activity) {
		activity.overridePendingTransition(R.anim.fade_in, R.anim.none);
	}

	public static void dismissKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Nothing in this build shows a shared progress dialog, so there is nothing to dismiss. */
	public static void dismissProgressBar() {
	}

	public static void setSwipeRefreshColors(android.support.v4.widget.SwipeRefreshLayout layout) {
		layout.setColorSchemeResources(R.color.actionBarBackground, R.color.accent, R.color.textHeader);
	}

	public static void setStatusBarColor(Activity activity) {
		if (Build.VERSION.SDK_INT >= 21)
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.primary_dark));
	}

	/** Before Honeycomb (API 11): no date picker bounds, no Activity.invalidateOptionsMenu. */
	public static boolean oldAsFuckingShit() {
		return Build.VERSION.SDK_INT < 11;
	}

	/** Whether the flow offers staff its send-message menu: this build has no other control for it, so always. */
	public static boolean oldAsShit() {
		return true;
	}
}
