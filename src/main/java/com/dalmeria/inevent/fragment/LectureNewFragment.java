/*
 * Shows a form for a new lecture of the current event and sends it to the server in two steps.
 * onCreateView lets a staff user through, inflates the form and calls setDates, which starts both
 * times at the current moment and opens a date dialog, then a time dialog, whenever a date field
 * gains focus. Choosing save in the options menu builds SaveLecture, whose request creates the
 * lecture with its name only. On a 200 reply it builds EditLecture from the returned lecture,
 * which copies the remaining form values into it, stores it locally and sends an edit request. The
 * form fields, the two calendars and the shared dialog field are the state these steps pass
 * between them.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalmeria.inevent.LectureNewActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to create a new {@link Lecture}.
 *
 */
@SuppressLint("NewApi")
public class LectureNewFragment extends Fragment {

	/**
	 * The {@link View} to be rendered.
	 */
	private View rootView = null;

	/**
	 * The {@link LectureNewActivity} that is creating this object.
	 */
	LectureNewActivity mainActivity = null;

	/**
	 * {@link LayoutInflater} to elaborate {@link View}s.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Parent passed to onCreateView, reused as the layout parent when inflating the form and each
	 * picker dialog.
	 */
	private ViewGroup container = null;

	/**
	 * Dialog currently shown.
	 */
	private AlertDialog dialog = null;

	/**
	 * Event reference.
	 */
	private Event event = null;

	/**
	 * Chosen start and end of the lecture, set to the current moment by setDates and changed only
	 * by the picker dialogs; on save they are sent as whole seconds.
	 */
	Calendar dateBegin;
	Calendar dateEnd;
	/**
	 * Package-private so that the local EditLecture class can read the typed values through its
	 * fragment reference.
	 */
	EditText lectureDescription;
	EditText lectureName;
	EditText lecturePlace;

	/**
	 * Fields that show the formatted start and end; they open the picker dialogs on focus instead
	 * of being typed into.
	 */
	private EditText lectureDateBegin;
	private EditText lectureDateEnd;

	/**
	 * One formatter shared by both date fields, using the default locale's date and time style.
	 */
	private final DateFormat formater = DateFormat.getDateTimeInstance();

	/**
	 * Declaring an options menu is what makes the fragment receive onCreateOptionsMenu and the
	 * save action below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainActivity = (LectureNewActivity) getActivity();
		this.inflater = inflater;
		this.container = container;

		// The event read here is the one whose ID the create request is sent under.
		event = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
		GlobalContents.dismissProgressBar();

		// A user who is not staff gets no form: the activity is finished and no view is returned.
		if (!GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().isStaff(mainActivity)) {
			mainActivity.finish();
			return null;
		}

		return elaborateView();
	}

	/**
	 * Inflates the edit layout without attaching it, because the fragment manager attaches the
	 * returned view itself.
	 */
	private View elaborateView() {
		rootView = this.inflater.inflate(R.layout.fragment_lecture_edit, container, false);
		mainActivity.getSupportActionBar().setTitle(R.string.NewLecture);

		lectureName = (EditText) rootView.findViewById(R.id.lectureName);
		lectureDescription = (EditText) rootView.findViewById(R.id.lectureDescription);
		lectureDateBegin = (EditText) rootView.findViewById(R.id.lectureDateBegin);
		lectureDateEnd = (EditText) rootView.findViewById(R.id.lectureDateEnd);
		lecturePlace = (EditText) rootView.findViewById(R.id.lectureLocation);

		setDates();

		return rootView;
	}

	/**
	 * Both calendars start at the same current moment in the default time zone, so start and end
	 * match until the user changes one.
	 */
	private void setDates() {
		dateBegin = new GregorianCalendar();
		dateEnd = new GregorianCalendar();
		dateBegin.setTimeZone(TimeZone.getDefault());
		dateEnd.setTimeZone(TimeZone.getDefault());

		lectureDateBegin.setText(formater.format(dateBegin.getTime()));
		lectureDateEnd.setText(formater.format(dateEnd.getTime()));

		lectureDateBegin.setOnFocusChangeListener(new OnFocusChangeListener() {

			private AlertDialog.Builder dialogBuilder = null;
			private TimePicker timePicker;
			private DatePicker datePicker;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {

					// Dropping focus at once means the next tap gains focus again and reopens the
					// dialog; a field left focused would not fire this listener a second time.
					lectureDateBegin.clearFocus();

					dialogBuilder = new AlertDialog.Builder(mainActivity);
					View dateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
					Button action = (Button) dateDialogView.findViewById(R.id.buttonDate);
					Button cancel = (Button) dateDialogView.findViewById(R.id.buttonCancel);
					datePicker = (DatePicker) dateDialogView.findViewById(R.id.date);
					// The picker opens on the date already held in dateBegin, so reopening it
					// shows the previous choice.
					datePicker.updateDate(dateBegin.get(Calendar.YEAR), dateBegin.get(Calendar.MONTH), dateBegin.get(Calendar.DAY_OF_MONTH));
					// The event bounds are strings of seconds and the picker wants milliseconds,
					// so 1400000000 becomes 1400000000000. A string that is not a number throws
					// NumberFormatException, which is an IllegalArgumentException, so that bound
					// is simply not applied.
					if(!GlobalContents.oldAsFuckingShit())
						try {
							datePicker.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000l);
							datePicker.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000l);
						} catch(IllegalArgumentException e) {
							e.printStackTrace();
						}

					dialogBuilder.setView(dateDialogView);
					dialog = dialogBuilder.create();
					dialog.show();

					// Listeners
					action.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The date is written into dateBegin and shown before the time dialog
							// opens, so cancelling the time dialog keeps the new day with the old
							// hour and minute.
							dialog.dismiss();

							dateBegin.set(Calendar.YEAR, datePicker.getYear());
							dateBegin.set(Calendar.MONTH, datePicker.getMonth());
							dateBegin.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

							lectureDateBegin.setText(formater.format(dateBegin.getTime()));

							// The shared dialog field now points at the time dialog, which is what
							// the time dialog's own buttons dismiss.
							dialogBuilder = new AlertDialog.Builder(mainActivity);
							View timeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
							Button action = (Button) timeDialogView.findViewById(R.id.buttonTime);
							Button cancel = (Button) timeDialogView.findViewById(R.id.buttonCancel);
							timePicker = (TimePicker) timeDialogView.findViewById(R.id.time);
							timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
							timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));
							dialogBuilder.setView(timeDialogView);
							dialog = dialogBuilder.create();
							dialog.show();

							action.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									dialog.dismiss();
									timePicker.clearFocus();

									// Only hour and minute change here; year, month and day stay
									// from the date step.
									dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
									dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());

									// A copy, so that formatting never overwrites the chosen date
									formater.setCalendar((Calendar) dateBegin.clone());
									lectureDateBegin.setText(formater.format(dateBegin.getTime()));

								}
							});

							cancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

						}
					});

					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}

			}
		});

		// Same two-step date then time flow as the start field, working on dateEnd and
		// lectureDateEnd instead.
		lectureDateEnd.setOnFocusChangeListener(new OnFocusChangeListener() {

			private AlertDialog.Builder dialogBuilder = null;
			private TimePicker timePicker;
			private DatePicker datePicker;

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {

					lectureDateEnd.clearFocus();

					dialogBuilder = new AlertDialog.Builder(mainActivity);
					View dateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
					Button action = (Button) dateDialogView.findViewById(R.id.buttonDate);
					Button cancel = (Button) dateDialogView.findViewById(R.id.buttonCancel);
					datePicker = (DatePicker) dateDialogView.findViewById(R.id.date);
					datePicker.updateDate(dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
					if(!GlobalContents.oldAsFuckingShit()) {
						try {
							datePicker.setMinDate(Long.parseLong(mainActivity.currentEvent.getDateBegin()) * 1000l);
							datePicker.setMaxDate(Long.parseLong(mainActivity.currentEvent.getDateEnd()) * 1000l);
						} catch(IllegalArgumentException e) {
							e.printStackTrace();
						}
					}

					dialogBuilder.setView(dateDialogView);
					dialog = dialogBuilder.create();
					dialog.show();

					// Listeners
					action.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();

							// The chosen day is stored and shown before the time step, so
							// cancelling the time dialog keeps it.
							dateEnd.set(Calendar.YEAR, datePicker.getYear());
							dateEnd.set(Calendar.MONTH, datePicker.getMonth());
							dateEnd.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

							lectureDateEnd.setText(formater.format(dateEnd.getTime()));

							dialogBuilder = new AlertDialog.Builder(mainActivity);
							View timeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
							Button action = (Button) timeDialogView.findViewById(R.id.buttonTime);
							Button cancel = (Button) timeDialogView.findViewById(R.id.buttonCancel);
							timePicker = (TimePicker) timeDialogView.findViewById(R.id.time);
							timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
							timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));
							dialogBuilder.setView(timeDialogView);
							dialog = dialogBuilder.create();
							dialog.show();

							action.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									// Clearing the picker's focus before reading it lets a value
									// still being edited in the picker be taken into account.
									dialog.dismiss();
									timePicker.clearFocus();

									dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
									dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());

									// A copy, so that formatting never overwrites the chosen date
									formater.setCalendar((Calendar) dateEnd.clone());
									lectureDateEnd.setText(formater.format(dateEnd.getTime()));

								}
							});

							cancel.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

						}
					});

					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}

			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items placed by the activity, so only the add_lecture actions show.
		menu.clear();
		inflater.inflate(R.menu.add_lecture, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Only the save action is handled; every item, save included, is passed on to the superclass
	 * afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_save:

			GlobalContents.dismissKeyboard(mainActivity);

			/**
			 * Delegate to deal with the responses returned by the server when the
			 * {@link Lecture} is edited. It only shows a toast with the result.
			 * 
			 */
			class EditLecture implements Delegate {

				/**
				 * Fragment reference.
				 */
				final LectureNewFragment fragment;

				/**
				 * Identifies if the wrong date toast was already shown.
				 */
				private boolean alreadyShown;

				/**
				 * Number of responses received; the result toast is shown on
				 * the fifth one.
				 */
				private int counter;

				/**
				 * Copies the form into the lecture the server returned, stores it locally, makes
				 * it the current lecture and asks the server to update the five named fields. Any
				 * of the three exceptions from edit is printed and no request result follows from
				 * this constructor.
				 */
				public EditLecture(LectureNewFragment fragment, Lecture toSave) {

					this.fragment = fragment;
					alreadyShown = false;
					counter = 0;

					// Copies the form values into the lecture
					toSave.setName(fragment.lectureName.getText().toString());
					toSave.setDescription(fragment.lectureDescription.getText().toString());
					// Calendar times are in milliseconds and the lecture keeps seconds, so
					// 1400000000123 ms becomes "1400000000".
					toSave.setDateBegin(String.valueOf(fragment.dateBegin.getTimeInMillis() /1000l));
					toSave.setDateEnd(String.valueOf(fragment.dateEnd.getTimeInMillis() /1000l));
					toSave.setLocation(fragment.lecturePlace.getText().toString());

					String[] fields = {
							new String("name"),
							new String("description"),
							new String("dateBegin"),
							new String("dateEnd"),
							new String("location")
					};

					// The local copy is written before the request, so it holds the form values
					// whatever the server answers.
					toSave.saveToBD(fragment.mainActivity);

					// Sends the edit request
					DefAPI api = new DefAPI(this);
					GlobalContents.getGlobalContents(fragment.mainActivity).setCurrentLecture(toSave);				

					try {

						toSave.edit(
								GlobalContents.getGlobalContents(fragment.mainActivity).getAuthenticatedUser().getTokenID(),
								fields,
								api);

					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String route) {

					// Every response is counted. Responses one to four only go through the 406
					// check below; on the fifth, if no 406 came before, a toast reports that
					// response's status. A 406 on the fifth response shows the status toast first
					// and then the wrong-date toast, since that check runs afterwards.
					counter++;

					if(counter == 5 && !alreadyShown) {

						if(hasInternet) {
							switch(response.getStatusLine().getStatusCode()) {
							case 200:
								ToastHelper.make(R.string.toastLectureSynchronizedSuccessfully, fragment.mainActivity);
								break;
							case 401:
								ToastHelper.make(R.string.toastPleaseSignInAgain, fragment.mainActivity);
								GlobalContents.signOut(fragment.mainActivity);
								break;
							default:
								ToastHelper.make(R.string.toastCantSynchronize, fragment.mainActivity);
								break;
							}
						} else {
							ToastHelper.make(R.string.toastCantSynchronize, fragment.mainActivity);
						}
					}
					// A 406 reply shows the wrong-date toast each time it arrives and keeps the
					// later status toast from appearing.
					if(hasInternet && response.getStatusLine().getStatusCode() == 406) {
						alreadyShown = true;
						ToastHelper.make(R.string.toastCreatedButDateWrong, fragment.mainActivity);
					}
				}

				@Override
				public DefAPI getAPI() {
					// No API object is handed out; each request builds its own DefAPI.
					return null;
				}

				@Override
				public Context getContext() {
					return fragment.mainActivity;
				}

				@Override
				public void bitmapDelegate(Bitmap bm, int position, int id) {
				}

			}

			/**
			 * Delegate to deal with the JSON returned by the server when the
			 * {@link Lecture} is created.
			 * 
			 */
			class SaveLecture implements Delegate {

				/**
				 * Creating the object is what sends the request: only the token, the event ID and
				 * the name go with it, and the rest of the form follows in EditLecture once the
				 * server answers.
				 */
				public SaveLecture() {

					DefAPI api = new DefAPI(this);

					Lecture.create(
							GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(),
							String.valueOf(event.getEventID()),
							lectureName.getText().toString(),
							api);
				}

				@Override
				public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String route) {

					// Without a connection the response object is never read, so only the
					// can't-synchronize toast is shown.
					if(hasInternet) {
						switch(response.getStatusLine().getStatusCode()) {
						case 200:
							try {
								// The created lecture is read from the first element of the data
								// array; a reply without that shape throws JSONException and is
								// reported as not synchronized.
								JSONArray data = result.getJSONArray("data");
								Lecture toEdit = new Lecture(data.getJSONObject(0));
								new EditLecture(LectureNewFragment.this, toEdit);
								// This toast reports the creation, and EditLecture may show a
								// second toast later for the edit.
								ToastHelper.make(R.string.toastLectureSynchronizedSuccessfully, mainActivity);
							} catch (JSONException e) {
								ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
								e.printStackTrace();
							}
							break;
						// A 401 means the token was rejected, so the user is signed out after the
						// toast.
						case 401:
							ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
							GlobalContents.signOut(mainActivity);
							break;
						default:
							ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							break;
						}
					} else {
						ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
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

			// The instance is not kept: building it starts the create request, and the callbacks
			// arrive through the DefAPI it passed.
			new SaveLecture();

			// The activity reports a refresh result and closes right after the request is started,
			// without waiting for the server's answer.
			mainActivity.setResult(Codes.FOR_REFRESH_OK);
			mainActivity.finish();

			break;
		}

		return super.onOptionsItemSelected(item);
	}

}
