/*
 * Shows an event's name, description, address, cover and start and end times in editable fields,
 * and saves the edits both locally and to the server. onCreateView resolves the current event,
 * fills the fields and calls setDates, which turns the stored second counts into two calendars.
 * setDates also attaches focus listeners to the two date fields; each opens a date dialog, then a
 * time dialog. Those calendars, the shared formatter and the single dialog field are state shared
 * by both listeners and by the save action. Save in the options menu copies the fields and
 * calendars into the event, stores it, sends the edit and returns to the event information screen;
 * Cancel returns without copying anything.
 */
package com.dalmeria.inevent.fragment;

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
import android.widget.ImageView;
import android.widget.TimePicker;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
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
 * Fragment for editing event information
 * 
 */
public class EventEditInformationFragment extends Fragment{
	
	/**
	 * The hosting activity, set in onCreateView; its currentEvent is the event read and written by
	 * every method here.
	 */
	private EventActivity mainActivity = null;
	private View rootView = null;
	private EditText eventDateBegin;
	private EditText eventDateEnd;
	private EditText eventLocation;
	private EditText eventDescription;
	private EditText eventTitle;
	/**
	 * Working copies of the start and end instants; the dialogs change them, and only Save copies
	 * them back into the event, in seconds.
	 */
	private Calendar dateBegin;
	private Calendar dateEnd;
	/**
	 * Kept from onCreateView so the focus listeners can inflate the date and time dialog layouts
	 * later.
	 */
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	/**
	 * Only the dialog created last; both fields' listeners overwrite it, so every cancel and
	 * confirm button dismisses whichever dialog was created most recently.
	 */
	private AlertDialog dialog = null;
	
	/**
	 * Shared by both date fields; formats in the default locale's date-and-time style.
	 */
	private final DateFormat formater = DateFormat.getDateTimeInstance();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called, so Save and Cancel would not appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast assumes the host is an EventActivity and throws ClassCastException otherwise.
		mainActivity = (EventActivity) getActivity();
		
		this.inflater = inflater;
		this.container = container;
		
		rootView = inflater.inflate(R.layout.fragment_edit_event_info, container, false);
		
		eventTitle = (EditText) rootView.findViewById(R.id.eventName);
		eventDateBegin = (EditText) rootView.findViewById(R.id.eventDateBegin);
		eventDateEnd = (EditText) rootView.findViewById(R.id.eventDateEnd);
		eventLocation = (EditText) rootView.findViewById(R.id.eventLocation);
		eventDescription = (EditText) rootView.findViewById(R.id.eventDescription);
		
		ImageView eventCover = (ImageView) rootView.findViewById(R.id.eventCover);
		// Falls back to the globally stored event when the activity has none yet; everything below
		// assumes the event is non-null after this.
		if (mainActivity.currentEvent == null)
			mainActivity.currentEvent = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
		
        // Must run after the date EditTexts are found and the event is resolved, since it reads
        // both.
        setDates();
		
		// A locally available cover bitmap wins. Otherwise the bundled placeholder is shown at
		// once. Unless the cover path equals the default image path, the image loader then fetches
		// the real cover from the path appended to a base address, for the same view.
		if (mainActivity.currentEvent.getCoverBm(mainActivity) != null)
		{
        	eventCover.setImageBitmap(mainActivity.currentEvent.getCoverBm(mainActivity));
		}
        else
        {
        	eventCover.setImageResource(R.drawable.event_cover);
        	if(!mainActivity.currentEvent.getCover().equals("images/512-InEvent-iOS.png"))
        	{
        		GlobalContents.getGlobalContents(mainActivity).getImageLoader("http://events.example/" + mainActivity.currentEvent.getCover(), eventCover);
        	}
        }
		
        /*Default text*/
        eventTitle.setText(mainActivity.currentEvent.getName());
        eventDescription.setText(mainActivity.currentEvent.getDescription());

        eventLocation.setText(mainActivity.currentEvent.getAddress());

		return rootView;
	}
	
	private void setDates()
	{
		dateBegin = new GregorianCalendar();
		dateEnd = new GregorianCalendar();
		
		// Stored dates are whole seconds since the epoch held as strings; for example "1400000000"
		// becomes 1400000000000 ms. A non-numeric string makes parseLong throw, so the view is not
		// created.
		dateBegin.setTime(new Timestamp(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000));
		dateBegin.setTimeZone(TimeZone.getDefault());
		dateEnd.setTime(new Timestamp(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000));
		dateEnd.setTimeZone(TimeZone.getDefault());
		
		eventDateBegin.setText(formater.format(dateBegin.getTime()));
		eventDateEnd.setText(formater.format(dateEnd.getTime()));
		
		// Focus here is a trigger rather than text entry: gaining focus opens a date dialog
		// prefilled from dateBegin, and confirming it opens a time dialog.
		eventDateBegin.setOnFocusChangeListener(new View.OnFocusChangeListener() { 	
		AlertDialog.Builder dialogBuilder = null;
			
			DatePicker datePicker;
			TimePicker timePicker;
	
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					
					//to ensure that the field will be updated later
					eventDateBegin.clearFocus();
					
					dialogBuilder = new AlertDialog.Builder(mainActivity);
					View DateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
					Button action = (Button) DateDialogView.findViewById(R.id.buttonDate);
					Button cancel = (Button) DateDialogView.findViewById(R.id.buttonCancel);
					datePicker = (DatePicker) DateDialogView.findViewById(R.id.date);
					
					// DatePicker and Calendar both count months from 0, so the month passes
					// through unchanged; March is 2 in both.
					datePicker.updateDate(dateBegin.get(Calendar.YEAR), dateBegin.get(Calendar.MONTH), dateBegin.get(Calendar.DAY_OF_MONTH));
					
					dialogBuilder.setView(DateDialogView);
					
					dialog = dialogBuilder.create();
					
					dialog.show();
					
					// Cancel leaves dateBegin and the field's text as they were.
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							dialog.dismiss();
						}
					});
					
					action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							dialog.dismiss();
							// Only year, month and day change here; hour, minute and seconds keep
							// their old values until the time step. The text already shows the new
							// day, even if the time dialog is then cancelled.
							dateBegin.set(Calendar.YEAR, datePicker.getYear());
							dateBegin.set(Calendar.MONTH, datePicker.getMonth());
							dateBegin.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
							eventDateBegin.setText(formater.format(dateBegin.getTime()));
							
							/*TIME*/
							View TimeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
							Button action = (Button) TimeDialogView.findViewById(R.id.buttonTime);
							Button cancel = (Button) TimeDialogView.findViewById(R.id.buttonCancel);
							timePicker = (TimePicker) TimeDialogView.findViewById(R.id.time);
							
							timePicker.setCurrentHour(dateBegin.get(Calendar.HOUR_OF_DAY));
							timePicker.setCurrentMinute(dateBegin.get(Calendar.MINUTE));
							
							// The same builder is reused with the new view. The dialog field is
							// overwritten so the inner buttons dismiss the time dialog, not the
							// date dialog already closed.
							dialogBuilder.setView(TimeDialogView);
							dialog = dialogBuilder.create();
							dialog.show();
							
							cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v){
									dialog.dismiss();
								}
							});
							
							action.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v){
									dialog.dismiss();
									//to ensure that the field will be updated later
									timePicker.clearFocus();
									// Seconds and milliseconds keep their old values, so a start
									// of 10:15:30 set to 11:00 becomes 11:00:30.
									dateBegin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
									dateBegin.set(Calendar.MINUTE, timePicker.getCurrentMinute());
									// A copy, so that formatting the other field never overwrites
									// the chosen date.
									formater.setCalendar((Calendar) dateBegin.clone());
									eventDateBegin.setText(formater.format(dateBegin.getTime()));
								}
							});
						}
					});
				}
			}
		});
		
		// Mirrors the start field's listener step for step, but reads and writes dateEnd and
		// eventDateEnd.
		eventDateEnd.setOnFocusChangeListener(new View.OnFocusChangeListener() { 	
		AlertDialog.Builder dialogBuilder = null;
			
			DatePicker datePicker;
			TimePicker timePicker;
	
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					
					//to ensure that the field will be updated later
					eventDateEnd.clearFocus();
					
					dialogBuilder = new AlertDialog.Builder(mainActivity);
					View DateDialogView = inflater.inflate(R.layout.dialog_date, container, false);
					Button action = (Button) DateDialogView.findViewById(R.id.buttonDate);
					Button cancel = (Button) DateDialogView.findViewById(R.id.buttonCancel);
					datePicker = (DatePicker) DateDialogView.findViewById(R.id.date);
					
					datePicker.updateDate(dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH), dateEnd.get(Calendar.DAY_OF_MONTH));
					
					dialogBuilder.setView(DateDialogView);
					
					dialog = dialogBuilder.create();
					
					dialog.show();
					
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							dialog.dismiss();
						}
					});
					
					action.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v){
							dialog.dismiss();
							dateEnd.set(Calendar.YEAR, datePicker.getYear());
							dateEnd.set(Calendar.MONTH, datePicker.getMonth());
							dateEnd.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
							eventDateEnd.setText(formater.format(dateEnd.getTime()));
							
							/*TIME*/
							View TimeDialogView = inflater.inflate(R.layout.dialog_time, container, false);
							Button action = (Button) TimeDialogView.findViewById(R.id.buttonTime);
							Button cancel = (Button) TimeDialogView.findViewById(R.id.buttonCancel);
							timePicker = (TimePicker) TimeDialogView.findViewById(R.id.time);
							
							timePicker.setCurrentHour(dateEnd.get(Calendar.HOUR_OF_DAY));
							timePicker.setCurrentMinute(dateEnd.get(Calendar.MINUTE));
							
							dialogBuilder.setView(TimeDialogView);
							dialog = dialogBuilder.create();
							dialog.show();
							
							cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v){
									dialog.dismiss();
								}
							});
							
							action.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v){
									dialog.dismiss();
									//to ensure that the field will be updated later
									timePicker.clearFocus();
									dateEnd.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
									dateEnd.set(Calendar.MINUTE, timePicker.getCurrentMinute());
									formater.setCalendar((Calendar) dateEnd.clone());
									eventDateEnd.setText(formater.format(dateEnd.getTime()));
								}
							});
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops any items already added by the activity or other fragments, so only
		// the edit menu's items show.
		menu.clear();
		inflater.inflate(R.menu.edit_event, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

			case R.id.action_save:
				
				GlobalContents.dismissKeyboard(mainActivity);
				
				// Declared locally so it can read the fragment's fields; all its work happens in
				// the constructor, so creating an instance is enough to start the save.
				class SaveEvent implements Delegate{
					
					//Counts the responses, one for each edited field.
					private int counter = 0;
					// The first failed response's status (0 with no connection); 200 while all succeed
					private int status = 200;

					public SaveEvent(){

						Event toEdit = mainActivity.currentEvent;
						
						toEdit.setName(eventTitle.getText().toString());
						toEdit.setDescription(eventDescription.getText().toString());
						toEdit.setAddress(eventLocation.getText().toString());
						// Milliseconds go back to seconds by integer division, so sub-second parts
						// are dropped: 1400000000999 ms is stored as "1400000000".
						toEdit.setDateBegin(String.valueOf(dateBegin.getTimeInMillis()/1000));
						toEdit.setDateEnd(String.valueOf(dateEnd.getTimeInMillis()/1000));
						
						
						// Names of the properties handed to edit, together with the user's token
						// and the API object built on this delegate.
						String whatToEdit[] = new String[5];
						
						whatToEdit[0] = new String("name");
						whatToEdit[1] = new String("description");
						whatToEdit[2] = new String("dateBegin");
						whatToEdit[3] = new String("dateEnd");
						whatToEdit[4] = new String("address");
						
						DefAPI api = new DefAPI(this);
						
						// The local copy and the session's current event are updated before the
						// edit call, so they hold the new values even if the server call fails or
						// never answers.
						toEdit.saveToBD(mainActivity);
						
						mainActivity.currentEvent = toEdit;
						GlobalContents.getGlobalContents(mainActivity).setCurrentEvent(toEdit);
						GlobalContents.getGlobalContents(mainActivity).storeCurrentEventForSession();
						
						// Each of these reflection exceptions is only printed; the local save
						// above has already taken effect.
						try {
							toEdit.edit(GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), whatToEdit, api);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void requestResults(boolean hasInternet, HttpResponse response, JSONObject responseJSON, String body) {
						
						// The edit is counted as one response per field named in whatToEdit, so
						// this count must match that array's length of five. Only the fifth
						// response produces a toast, and the first failed response's status, if
						// any, decides which one. If fewer than five arrive nothing is shown.
						counter++;
						// Once a non-200 status is recorded it stays. Without a connection the
						// response is not read and 0 is recorded instead, which later selects the
						// default toast.
						if (status == 200) status = hasInternet ? response.getStatusLine().getStatusCode() : 0;
						
						/*Once we have 5 changes (1 for each field)*/
						if(counter == 5)
						{
							/*Let's show the result*/
							switch(status)
							{
								// For example, statuses 200, 401, 200, 500, 200 leave status at
								// 401, so the sign-in toast appears; five 200s give the success
								// toast.
								case 200:
									ToastHelper.make(R.string.toastEditSuccess, mainActivity);
								break;
								case 401:
									ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
								break;
								default:
									ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
							}
						}
					}

					@Override
					public void bitmapDelegate(Bitmap bitmap, int id, int boothId) {
						
					}

					@Override
					public Context getContext() {
						return mainActivity;
					}

					@Override
					public DefAPI getAPI() {
						return null;
					}
				}
				
				// The screen switches right after the save starts, without waiting for responses;
				// any toast appears later, when the fifth response arrives.
				new SaveEvent();
				
				mainActivity.loadFragment(Constants.FRAGMENT_EVENT_INFO, false);
				
			break;
			
			case R.id.action_cancel:
				
				// Cancel copies nothing back, so text edits and date changes are dropped and the
				// event keeps its stored values.
				GlobalContents.dismissKeyboard(mainActivity);
				
				mainActivity.loadFragment(Constants.FRAGMENT_EVENT_INFO, false);
				
			break;

		}
		
		// Both handled cases fall through to here, so the result is whatever the superclass
		// returns for the item.
		return super.onOptionsItemSelected(item);
	}
}
