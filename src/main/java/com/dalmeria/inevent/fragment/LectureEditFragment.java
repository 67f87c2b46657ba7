/*
 * Edits the lecture that GlobalContents marks as current, for staff users only: onCreateView
 * fetches it, closes the activity for anyone else, and fills five text fields from it. The two
 * date fields are backed by Calendars that open a date dialog and then a time dialog on focus,
 * writing each choice back into the Calendar and the field. Saving copies the fields into the
 * lecture, stores it locally, makes it current again and sends the edit through DefAPI, whose
 * replies reach a local Delegate. Both save and cancel then replace this fragment with a new
 * LectureFragment in the activity's container.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * The Lecture edit screen.
 * 
 */
@SuppressLint("NewApi")
public class LectureEditFragment extends Fragment {
	
	/**
	 * Variable sut for return or informational purposes
	 */
	
	private View rootView = null;
	/**
	 * Set in onCreateView and used for dialogs, toasts, the event's date limits and fragment
	 * swaps, including in network callbacks that may run after this fragment has been removed.
	 */
	private LectureActivity mainActivity = null;
	private GlobalContents globalContents;
	
	/**
	 * Variables that will present the data
	 */
	private Lecture lecture = null;
	/**
	 * Bound in elaborateView; their text is read back only when save is chosen.
	 */
	private EditText lectureName;
	private EditText lectureDescription;
	private EditText lecturePlace;
	private EditText lectureDateBegin;
	private EditText lectureDateEnd;
	
	/**
	 * Elements that will be used as temporary storage of data
	 */
	private Calendar dateBegin;
	/**
	 * Both Calendars are built in setDates from the lecture and changed only by the dialogs, so
	 * they, not the text of the date fields, are what save sends.
	 */
	private Calendar dateEnd;
	/**
	 * Kept from onCreateView so that the listeners set in setDates can inflate the dialog layouts
	 * later.
	 */
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	/**
	 * Shared by the date and time dialogs: each confirm button dismisses whatever this holds, and
	 * the date handler then replaces it with the time dialog.
	 */
	private AlertDialog dialog = null;
	/**
	 * One formatter serves both date fields, in the default locale's date-time style.
	 */
	private final DateFormat formater = DateFormat.getDateTimeInstance();
	
	/**
	 * Each fragment in the application needs an empty constructor. The one
	 * defined is default, and that's fair.
	 * 
	 */
	
	public LectureEditFragment() {
	}
	
	/**
	 * Allows the application to execute the onCreateOptionsMenu method, showing
	 * the menu stored in the XML of the fragment.
	 */
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the save and cancel items never
		// appear.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Setting the internal variables with the data.
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (LectureActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(mainActivity);
		lecture = globalContents.getCurrentLecture();
		this.inflater = inflater;
		this.container = container;
		GlobalContents.dismissProgressBar();
		
		mainActivity.getSupportActionBar().setTitle(R.string.Lecture);
		// A user who is not staff gets no view: the activity is finished and null is returned, so
		// elaborateView and setDates never run for them.
		if (!globalContents.getAuthenticatedUser().isStaff(mainActivity)) {
			mainActivity.finish();
			return null;
		}
		return elaborateView();
	}
	
	/**
	 * Elaborating all views and the view of screen.
	 * 
	 * @return View - The view root of the elaborated view
	 */
	
	private View elaborateView() {
		/**
		 * Inflate the layout for this fragment and send a reference of it for
		 * all search methods to get their references.
		 */
		
		rootView = inflater.inflate(R.layout.fragment_lecture_edit, container,
				false);
		
		/**
		 * Now the basic data to be edited and shown are the current name and
		 * description of the lecture with their editable versions. Also, each
		 * components has their editable versions.
		 */
		
		lectureName = (EditText) rootView.findViewById(R.id.lectureName);
		lectureDescription = (EditText) rootView.findViewById(R.id.lectureDescription);
		lectureDateBegin = (EditText) rootView.findViewById(R.id.lectureDateBegin);
		lectureDateEnd = (EditText) rootView.findViewById(R.id.lectureDateEnd);
		lecturePlace = (EditText) rootView.findViewById(R.id.lectureLocation);
		
		/**
		 * Show as the main data for this lecture the current data.
		 */
		
		lectureName.setText(lecture.getName());
		lectureDescription.setText(lecture.getDescription());
		// setDates must run after the date fields are bound, since it writes into them and
		// attaches their listeners.
		setDates();
		lecturePlace.setText(lecture.getLocation());
		
		/**
		 * Return the root of all views. It is received from the onCreateView
		 * and returned at its end, as explained in the Fragment documentation.
		 * 
		 * @see Fragment
		 */
		
		return rootView;
	}
	
	/**
	 * Set the date components and their listeners
	 */
	
	private void setDates() {
		dateBegin = new GregorianCalendar();
		dateEnd = new GregorianCalendar();
		// The lecture keeps dates as strings of seconds since the epoch, so they are parsed and
		// scaled to milliseconds; "1400000000" gives 1400000000000. A value that is not a number
		// throws NumberFormatException here.
		dateBegin.setTime(new Timestamp(Long.parseLong(
				lecture.getDateBegin()) * 1000L));
		// Setting the zone after the time keeps the instant and recomputes the calendar fields in
		// the device zone, which the pickers then read.
		dateBegin.setTimeZone(TimeZone.getDefault());
		dateEnd.setTime(new Timestamp(Long.parseLong(
				lecture.getDateEnd()) * 1000L));
		dateEnd.setTimeZone(TimeZone.getDefault());
		lectureDateBegin.setText(formater.format(dateBegin.getTime()));
		lectureDateEnd.setText(formater.format(dateEnd.getTime()));
		lectureDateBegin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			private Button action;
			private DatePicker datePicker;
			private TimePicker timePicker;
			private AlertDialog.Builder dialogBuilder = null;
			
			@Override
			@SuppressLint("NewApi")
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Dropping focus at once means the next tap gives focus again and so reopens
					// the dialog; the field itself is never typed into.
					lectureDateBegin.clearFocus();
					dialogBuilder = new AlertDialog.Builder(mainActivity);
					View dateDialogView = inflater.inflate(
							R.layout.dialog_date, container, false);
					action = (Button) dateDialogView.findViewById(R.id.buttonDate);
					datePicker = (DatePicker) dateDialogView.findViewById(R.id.date);
					// Calendar.MONTH and the DatePicker month are both zero-based, so the values
					// pass straight across.
					datePicker.updateDate(dateBegin.get(Calendar.YEAR), dateBegin.get(Calendar.MONTH),
							dateBegin.get(Calendar.DAY_OF_MONTH));
					// Unless this check returns true, the choice is held between the current
					// event's begin and end, which are also stored in seconds and scaled by 1000.
					if (!GlobalContents.oldAsFuckingShit()) {
						datePicker.setMinDate(Long.parseLong(
								mainActivity.currentEvent.getDateBegin()) * 1000L);
						datePicker.setMaxDate(Long.parseLong(
								mainActivity.currentEvent.getDateEnd()) * 1000L);
					}
					dialogBuilder.setView(dateDialogView);
					dialog = dialogBuilder.create();
					dialog.show();
					action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Confirming the date writes it into dateBegin and the field at once,
							// so it stays even if the time dialog is then closed without
							// confirming.
							dateBegin.set(Calendar.YEAR, datePicker.getYear());
                            dateBegin.set(Calendar.MONTH, datePicker.getMonth());
                            dateBegin.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                            lectureDateBegin.setText(formater.format(dateBegin.getTime()));
                            // A second dialog, built the same way, asks for the time, starting
                            // from the hour and minute already in dateBegin.
                            dialogBuilder = new AlertDialog.Builder(mainActivity);
                            View timeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
                            action = (Button) timeDialogView.findViewById(R.id.buttonTime);
                            timePicker = (TimePicker) timeDialogView.findViewById(R.id.time);
                            timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));
                            dialogBuilder.setView(timeDialogView);
                            dialog = dialogBuilder.create();
                            dialog.show();
                            action.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									timePicker.clearFocus();
									// Only the hour and minute change; the seconds and
									// milliseconds of dateBegin stay as they came from the
									// lecture.
									dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
									dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());
									// A copy, so that formatting the other field never overwrites
									// the chosen date.
									formater.setCalendar((Calendar) dateBegin.clone());
                                    lectureDateBegin.setText(formater.format(dateBegin.getTime()));
								}
                            });
						}
					});
				}
			}
		});
		// Same flow as the begin field, working on dateEnd; nothing here checks that the end comes
		// after the begin.
		lectureDateEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			private Button action;
			private DatePicker datePicker;
			private TimePicker timePicker;
			private AlertDialog.Builder dialogBuilder = null;
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					lectureDateEnd.clearFocus();
					dialogBuilder = new AlertDialog.Builder(mainActivity);
					View dateDialogView = inflater.inflate(
							R.layout.dialog_date, container, false);
					action = (Button) dateDialogView.findViewById(R.id.buttonDate);
					datePicker = (DatePicker) dateDialogView.findViewById(R.id.date);
					datePicker.updateDate(dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH),
							dateEnd.get(Calendar.DAY_OF_MONTH));
					if (!GlobalContents.oldAsFuckingShit()) {
						datePicker.setMinDate(Long.parseLong(
								mainActivity.currentEvent.getDateBegin()) * 1000L);
						datePicker.setMaxDate(Long.parseLong(
								mainActivity.currentEvent.getDateEnd()) * 1000L);
					}
					dialogBuilder.setView(dateDialogView);
					dialog = dialogBuilder.create();
					dialog.show();
					action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							dateEnd.set(Calendar.YEAR, datePicker.getYear());
                            dateEnd.set(Calendar.MONTH, datePicker.getMonth());
                            dateEnd.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                            lectureDateEnd.setText(formater.format(dateEnd.getTime()));
                            dialogBuilder = new AlertDialog.Builder(mainActivity);
                            View timeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
                            action = (Button) timeDialogView.findViewById(R.id.buttonTime);
                            timePicker = (TimePicker) timeDialogView.findViewById(R.id.time);
                            timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));
                            dialogBuilder.setView(timeDialogView);
                            dialog = dialogBuilder.create();
                            dialog.show();
                            action.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									timePicker.clearFocus();
									dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
									dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());
									formater.setCalendar((Calendar) dateEnd.clone());
                                    lectureDateEnd.setText(formater.format(dateEnd.getTime()));
								}
                            });
						}
					});
				}
			}
		});
	}
	
	/**
	 * Instantiate all the menu items for this layout from the menu resource
	 * of this screen.
	 */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items that other menus have added, so only the edit_lecture items
		// show.
		menu.clear();
		inflater.inflate(R.menu.edit_lecture, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Both save and cancel leave this screen by removing the activity's current fragment and
	 * adding a fresh LectureFragment; any other item changes nothing here. The superclass result
	 * is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_save:
				GlobalContents.dismissKeyboard(mainActivity);
				// All the saving happens in the constructor; the object stays reachable only
				// through the DefAPI it passes itself to, which calls requestResults with the
				// replies.
				class SaveLecture implements Delegate {
					
					public SaveLecture() {
						// toEdit is the same object as lecture, so the current lecture is changed
						// in place, not copied.
						Lecture toEdit = lecture;
						toEdit.setName(lectureName.getText().toString());
						toEdit.setDescription(lectureDescription.getText().toString());
						// Dividing by 1000 turns milliseconds back into the seconds the lecture
						// stores, dropping any remainder: 1400000000999 becomes "1400000000".
						toEdit.setDateBegin(String.valueOf(dateBegin.getTimeInMillis() / 1000L));
						toEdit.setDateEnd(String.valueOf(dateEnd.getTimeInMillis() / 1000L));
						toEdit.setLocation(lecturePlace.getText().toString());
						// Names of the five lecture values handed to edit; their count matches the
						// 5 that requestResults waits for.
						String[] fields = {
							new String("name"),
							new String("description"),
							new String("dateBegin"),
							new String("dateEnd"),
							new String("location")
						};
						DefAPI api = new DefAPI(this);
						// The local save and setCurrentLecture come before the network call, so
						// the local copy holds the edits whatever the server answers.
						toEdit.saveToBD(mainActivity);
						globalContents.setCurrentLecture(toEdit);
						// Any of the three exceptions is only printed; the method carries on and
						// the screen still switches back.
						try {
							toEdit.edit(globalContents.getAuthenticatedUser()
									.getTokenID(), fields, api);
						} catch (NoSuchFieldException e) {
							/**
							 * @todo I don't know what to do here but is a very
							 *       strange thing if it happens.
							 */
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							/**
							 * @todo I don't know what to do here but is a very
							 *       strange thing if it happens.
							 */
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							/**
							 * @todo I don't know what to do here but is a very
							 *       strange thing if it happens.
							 */
							e.printStackTrace();
						}
					}
					
					/**
					 * counter counts calls to requestResults; alreadyShown records a 406 reply so
					 * that the final message is skipped.
					 */
					private int counter = 0;
					private boolean alreadyShown = false;
					
					@Override
					public void requestResults(boolean hasInternet,
							HttpResponse response, JSONObject result, String value) {
						// The outcome is reported once, on the fifth call: status 200 gives a
						// success toast, while any other status or no connection shows the
						// no-network screen. If an earlier call was a 406, the date toast has
						// already taken its place. The response is read only when hasInternet is
						// true.
						counter++;
						if (counter == 5 && !alreadyShown) {
							if (hasInternet) {
								/*
								 * @todo - Here we'll receive the messages from the request and show it to the user as a response code.
								 */
								switch (response.getStatusLine().getStatusCode()) {
									case 200:
										ToastHelper.make(R.string.toastLectureSynchronizedSuccessfully, mainActivity);
										break;
									default:
										mainActivity.unavailableContentHandler.show(
												UnavailableContent.Type.NO_NETWORK);
										break;
								}
							} else {
								mainActivity.unavailableContentHandler.show(
										UnavailableContent.Type.NO_NETWORK);
							}
						}
						// A 406 on any call shows the date toast. If it comes on the fifth call
						// itself, the check above runs first with alreadyShown still false, so the
						// no-network screen shows as well as this toast.
						if (hasInternet && response.getStatusLine().getStatusCode() == 406) {
							alreadyShown = true;
							ToastHelper.make(R.string.toastCreatedButDateWrong, mainActivity);
						}
					}
					
					@Override
					public void bitmapDelegate(Bitmap bm, int position, int id) {
						//Does nothing
					}
					
					@Override
					public DefAPI getAPI() {
						// This delegate hands out no API of its own; the DefAPI in use is the one
						// made in the constructor.
						return null;
					}
					
					@Override
					public Context getContext() {
						// Returns the activity, which outlives this fragment after the swap below.
						return mainActivity;
					}
					
				};
				// The instance is not kept in a variable, and the swap below happens straight
				// after the request starts, without waiting for any reply.
				new SaveLecture();
				mainActivity.getSupportFragmentManager().beginTransaction()
						.remove(mainActivity.currentFragment).commit();
				// The new fragment gets a listener so that, once its scroll view is loaded, the
				// activity's pull-to-refresh layout follows that view.
				mainActivity.currentFragment = new LectureFragment();
				((LectureFragment) mainActivity.currentFragment)
						.setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
							@Override
							public void loaded(ScrollView scrollView) {
								mainActivity.mPullToRefreshLayout.setScrollView(scrollView);
							}
						});
				// Removing the old fragment and adding the new one are two separate commits on the
				// activity's fragment manager.
				mainActivity.getSupportFragmentManager().beginTransaction()
						.add(R.id.container, mainActivity.currentFragment).commit();
				break;
			// Cancel does the same swap without touching the lecture, so edits in the fields and
			// in the date Calendars are dropped.
			case R.id.action_cancel:
				GlobalContents.dismissKeyboard(mainActivity);
				mainActivity.getSupportFragmentManager().beginTransaction()
						.remove(mainActivity.currentFragment).commit();
				mainActivity.currentFragment = new LectureFragment();
				((LectureFragment) mainActivity.currentFragment)
						.setLoadedScrollViewListener(new LectureFragment.LoadedScrollViewListener() {
							@Override
							public void loaded(ScrollView scrollView) {
								mainActivity.mPullToRefreshLayout.setScrollView(scrollView);
							}
						});
				mainActivity.getSupportFragmentManager().beginTransaction()
						.add(R.id.container, mainActivity.currentFragment).commit();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
