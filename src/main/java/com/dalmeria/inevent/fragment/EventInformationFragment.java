/*
 * Shows one event's details in a pull-to-refresh screen: cover, name, organizer, date range,
 * address with a map marker, description, ticket link and contact email, plus a feedback area and
 * an advertisement area that may be shown. onCreateView stores the host activity and the
 * authenticated user, onViewCreated runs elaborateView to bind every view from the activity's
 * currentEvent, and onActivityCreated and onResume attach the map and mark the event's
 * coordinates. Tapping a field sends an intent to another activity, and long-pressing one offers
 * copy. The options menu differs for staff and attendees. A pull or the refresh item runs
 * RefreshEventInformation, which fetches the event again, stores it in the activity and in
 * GlobalContents, and binds every view again.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.DialogFeedbackActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that holds no event of its own: every read goes through mainActivity.currentEvent, so
 * replacing that field and calling elaborateView is enough to redraw the screen. It is its own
 * swipe-refresh listener.
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class EventInformationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	
	// Set in onCreateView by casting the host, so this fragment only works inside EventActivity;
	// the handlers below reach currentEvent, tracking and the unavailable-content handler through
	// it.
	private EventActivity mainActivity = null;
	private LayoutInflater inflater = null;
	private ViewGroup container = null;
	// TextView that was last long-pressed, recorded when its context menu opens so the copy item
	// knows which text to put on the clipboard.
	private TextView forCopy = null;
	
	// Inflated layout; elaborateView looks up every control in it, so it must be set before that
	// method runs.
	private View rootView;
	
	// Controls
	private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	private TextView enrollInformation;	
	private View nameAndEnrollmentLayout;
	
	
	//Map
	private GoogleMap mMap;
	// Child map fragment, found or created in onActivityCreated; onResume asks it for mMap.
	private SupportMapFragment mapF;
	
	// user is null when nobody is signed in, and that null decides which options menu appears,
	// whether feedback is offered and which refresh call is made.
	private GlobalContents globalContents;
	private Person user;
	
	//Ticket status
	private TextView ticketStatus;
	private ProgressBar ticketProgress;
	private Button ticketAction;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		// Read each time the view is created, so a new view reflects the current sign-in state.
		globalContents = GlobalContents.getGlobalContents(getActivity());
		user = globalContents.getAuthenticatedUser();
				
		// The cast throws ClassCastException if the host is any other activity.
		mainActivity = (EventActivity) getActivity();
		
		mainActivity.getSupportActionBar().setTitle(R.string.Event);
		mainActivity.getSupportActionBar().setDisplayUseLogoEnabled(true);	
		
		this.inflater = inflater;
		this.container = container;
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		rootView = inflater.inflate(R.layout.fragment_event_info, container, false);
		
		return rootView;
    }
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
				
		// elaborateView needs both rootView and the mainActivity and user fields set in
		// onCreateView, so it runs only after onCreateView has returned.
		elaborateView();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);				
		// Getting Google Map
        FragmentManager fm = getChildFragmentManager();
        // After a configuration change the child fragment manager restores the earlier map
        // fragment, so a new one is made and committed only when nothing is found under R.id.map.
        mapF = (SupportMapFragment) fm.findFragmentById(R.id.map);
        if (mapF == null) {
            mapF = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, mapF).commit();
        }
	}
	
 
 
   
    @Override
    public void onResume() {
        super.onResume();
        // Once mMap is set it stays set, so the marker and camera move happen once per fragment
        // instance; if getMap returns null because the map is not ready yet, the next onResume
        // tries again.
        if (mMap == null) {
        	mMap = mapF.getMap();
            if (mMap != null) {
            	// Latitude and longitude are kept as strings on the event and parsed here; the
            	// camera then centers on the same point with zoom level 15.
            	mMap.addMarker(new MarkerOptions()
                .position(new LatLng(Double.parseDouble(mainActivity.currentEvent.getLatitude()), Double.parseDouble(mainActivity.currentEvent.getLongitude())))
                .title(mainActivity.currentEvent.getName()));
            	
            	mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mainActivity.currentEvent.getLatitude()), Double.parseDouble(mainActivity.currentEvent.getLongitude())), 15));
                
    		}
        }
    }	

	// Binds every view from mainActivity.currentEvent and attaches its listeners. It is called
	// from onViewCreated and again after each successful refresh, so each call overwrites texts
	// and listeners and starts another advertisement request.
	private void elaborateView(){
		
		boolean isStaff = false;
		if(user != null)
			 isStaff = user.isStaff(mainActivity);
		
		mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);		
	    mPullToRefreshLayout.setOnRefreshListener(this);
		GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
		
		TextView eventTitle = (TextView) rootView.findViewById(R.id.eventName);		
		TextView eventDuration = (TextView) rootView.findViewById(R.id.eventDuration);
		TextView eventLocation = (TextView) rootView.findViewById(R.id.eventLocation);
		TextView eventDescription = (TextView) rootView.findViewById(R.id.eventDescription);		
		enrollInformation = (TextView) rootView.findViewById(R.id.enrollInformation);		
		nameAndEnrollmentLayout = rootView.findViewById(R.id.nameAndEnrollmentLayout);
		
		View layoutSendFeedback = rootView.findViewById(R.id.layoutSendFeedback);
		
		mainActivity.registerForContextMenu(eventTitle);
		mainActivity.registerForContextMenu(eventDuration);
		mainActivity.registerForContextMenu(eventLocation);
		mainActivity.registerForContextMenu(eventDescription);		
		
		CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());		
				
		// Feedback is offered only to a signed-in user who is not staff, and only when the company
		// tool has feedback turned on.
		if(isStaff || user == null || !companyTool.isFeedback())
			layoutSendFeedback.setVisibility(View.GONE);
		
		TextView eventFugleman = (TextView) rootView.findViewById(R.id.eventFugleman);		
		TextView eventURL = (TextView) rootView.findViewById(R.id.eventURL);
		TextView eventEmail = (TextView) rootView.findViewById(R.id.eventEmail);
		ImageView eventCover = (ImageView) rootView.findViewById(R.id.eventCover);
		
		View actionSendFeedback = rootView.findViewById(R.id.actionSendFeedback);
		View layoutURL = rootView.findViewById(R.id.layoutURL);
		View layoutEmail = rootView.findViewById(R.id.layoutEmail);	
		View actionAboutUs = rootView.findViewById(R.id.actionAboutUs);	
		
		// This layout is hidden on every call.
		nameAndEnrollmentLayout.setVisibility(View.GONE);
		
		// Falls back to the event held in GlobalContents when the activity has none; every line
		// after this reads currentEvent without a null check.
		if(mainActivity.currentEvent == null)
			   mainActivity.currentEvent = globalContents.getCurrentEvent();
		
		// A bitmap the event already holds is shown directly. Otherwise the bundled placeholder is
		// set and the cover is loaded from its path, unless that path is the fixed default one, in
		// which case the placeholder stays.
		if(mainActivity.currentEvent.getCoverBm(mainActivity) != null)
			eventCover.setImageBitmap(mainActivity.currentEvent.getCoverBm(mainActivity));
		else{
			eventCover.setImageResource(R.drawable.event_cover);
			if(!(mainActivity.currentEvent.getCover().equals("images/512-InEvent-iOS.png")))
			globalContents.getImageLoader(mainActivity.currentEvent.getCover(), eventCover);
		}
			
		
		eventTitle.setText(mainActivity.currentEvent.getName());
		eventFugleman.setText(getString(R.string.organizedBy) + " " + mainActivity.currentEvent.getFugleman());
		
		// Dates are Unix seconds stored as strings, so they are multiplied by 1000 to get
		// milliseconds: 1,000 seconds become 1,000,000 ms. The text reads month and day of the
		// start, a dash, month and day of the end, then the end date's year only, in the device
		// time zone. If either value fails to parse, the catch leaves eventDuration without this
		// text.
		try {
			
			GregorianCalendar dateBegin = new GregorianCalendar(TimeZone.getDefault());
			dateBegin.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000L);
			GregorianCalendar dateEnd = new GregorianCalendar(TimeZone.getDefault());
			dateEnd.setTimeInMillis(Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000L);
			
			SimpleDateFormat formater = new SimpleDateFormat("MMM dd");
			String aux = formater.format(dateBegin.getTime()) + " - " + formater.format(dateEnd.getTime());
			
			SimpleDateFormat formater1 = new SimpleDateFormat("yyyy");
			aux += ", " + formater1.format(dateEnd.getTime());
		
			SpannableString duration = new SpannableString(aux);
			// The underline spans the whole string, marking the field as tappable, as with the
			// address, URL and email below.
			duration.setSpan(new UnderlineSpan(), 0, duration.length(), 0);
			eventDuration.setText( duration);
		} catch (Exception e) {}
			
		eventDescription.setText(mainActivity.currentEvent.getDescription());
		
		SpannableString address = new SpannableString(mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
		address.setSpan(new UnderlineSpan(), 0, address.length(), 0);
		eventLocation.setText(address);
		
		SpannableString url = new SpannableString(mainActivity.currentEvent.getTicketURL());
		url.setSpan(new UnderlineSpan(), 0, url.length(), 0);
		eventURL.setText(url);
		// An empty ticket URL hides the whole row, so its touch listener cannot be reached.
		if (mainActivity.currentEvent.getTicketURL().length()==0)
			layoutURL.setVisibility(View.GONE);
		
		eventURL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				
				// Acts on ACTION_UP and consumes it; every other action returns false and goes on
				// to the view's own handling. The other touch listeners below follow the same
				// pattern.
				if(event.getAction() == MotionEvent.ACTION_UP){					
				
				   Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mainActivity.currentEvent.getTicketURL()));
				   mainActivity.startActivity(i);
				   
				   return true;
				}
				return false;
			}
		});
		
		
		SpannableString email = new SpannableString(mainActivity.currentEvent.getEmail());
		email.setSpan(new UnderlineSpan(), 0, email.length(), 0);
		eventEmail.setText(email);
		// An empty email hides its row in the same way as the URL.
		if (mainActivity.currentEvent.getEmail().length()==0)
			layoutEmail.setVisibility(View.GONE);	
		
		eventEmail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				
				if(event.getAction() == MotionEvent.ACTION_UP){			
					
				   // The chooser title comes from the send-email string, and EXTRA_EMAIL takes an
				   // array even for a single recipient.
				   Intent emailIntent = new Intent(Intent.ACTION_SEND);
				   emailIntent.setData(Uri.parse("mailto:"));
				   emailIntent.setType("text/plain");
				   emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mainActivity.currentEvent.getEmail()});
				   mainActivity.startActivity(Intent.createChooser(emailIntent, getString(R.string.buttonSendEmail)));
				   
				   return true;
				}
				return false;
			}
		});		
		
		
		
		eventLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Locale.ENGLISH keeps the %d zoom in ASCII digits whatever the device locale
					// is. The place is encoded, so a "#" or "&" in it stays part of the query.
					String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%s&z=%d", Uri.encode(mainActivity.currentEvent.getAddress() + ", " + mainActivity.currentEvent.getCity() + " - " + mainActivity.currentEvent.getState()), 15);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mainActivity.startActivity(i);	
					return true;
				}
				return false;
			}
		});
		
		eventDuration.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Builds the same calendar insert intent as the save-to-calendar menu item; the
				// two copies are separate, so a change to one does not reach the other.
				if(event.getAction() == MotionEvent.ACTION_UP){
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					// Seconds are converted to milliseconds for the calendar extras, as in the
					// duration text.
					intent.putExtra("beginTime", Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000L);
					intent.putExtra("allDay", false);
					intent.putExtra("endTime", Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000L);
					intent.putExtra("title", mainActivity.currentEvent.getName());
					intent.putExtra("description", mainActivity.currentEvent.getDescription());
					intent.putExtra("eventLocation", mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
					startActivity(intent);
					return true;
				}
				return false;
			}
		});


		actionSendFeedback.setOnClickListener(new View.OnClickListener() {		
			int lectureRate;
			@Override
			public void onClick(View v) {		
				
				// Each tracking record carries the event ID, a path string, 0, and the current
				// time in milliseconds.
				mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), 
						"screen/event/feedback", 0, new Date().getTime()));

				Intent intent = new Intent(getActivity(), DialogFeedbackActivity.class);
				
				
				// DialogFeedbackActivity receives the event ID under the "eventID" key.
				intent.putExtra("eventID",  mainActivity.currentEvent.getEventID());
				startActivity(intent);			
			}
		});
		
		actionAboutUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				Intent intent = new Intent(getActivity(), AboutUsActivity.class);				
				mainActivity.startActivity(intent);
				// Runs right after startActivity so the slide transition applies to this switch.
				GlobalContents.slideTransitionBegin(mainActivity);
			}
		});			
	
		
		final View layoutMainAd = rootView.findViewById(R.id.layoutMainAd);
		final ImageView mainAd = (ImageView) rootView.findViewById(R.id.mainAd);
		
		// Requests the event's advertisements; the anonymous Delegate gets the response and
		// touches the ad views only on success.
		Event.Advertisement.find(mainActivity.currentEvent.getEventID(), new DefAPI(new Delegate() {
			
			@Override
			public void requestResults(boolean netConnection, HttpResponse responseData,
					JSONObject responseContent, String responseId) {
				
				// With no connection or a non-200 status the ad area is left as it is. Only the
				// first entry whose "main" field is "1" is shown and tracked; a missing field
				// counts as "0", and break ends the scan so any later main entries are ignored. A
				// JSONException also leaves the area unchanged.
				if(netConnection && responseData.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									
					try {
					
						
						JSONArray jsonArray = responseContent.getJSONArray("data");
	
						for(int i=0; i<jsonArray.length();i++){							
	
							JSONObject iterator = jsonArray.getJSONObject(i);
							
							if (iterator.optString("main", "0").equals("1")) {
								
								layoutMainAd.setVisibility(View.VISIBLE);							
							
								globalContents.getImageLoader(iterator.optString("image", ""),  mainAd);
								mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), 
										"passive/ad/event", 0, new Date().getTime()));
								break;
							}
						}
						
					}catch (JSONException e) {
					}						
				}
			}
			
			@Override public DefAPI getAPI() {					
				return null;
			}
			
			@Override public Context getContext() {
				// The activity is the context handed to the request layer.
				return mainActivity;
			}

			@Override
			public void bitmapDelegate(Bitmap bm, int viewId, int completePosition) {
				
			}
		}));				
	}
	
	
	@Override
	public void onRefresh() {
		// The constructor sends the request itself; the instance is not kept here because the
		// DefAPI it creates holds it as the delegate for the response.
		new RefreshEventInformation();      
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			
		// Staff get the event menu and everyone else, including a signed-out user, gets the
		// attendee menu.
		if(user != null && user.isStaff(mainActivity))
			inflater.inflate(R.menu.event, menu);
		else
			inflater.inflate(R.menu.attendee_event, menu);
		
				
		super.onCreateOptionsMenu(menu, inflater);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:
			mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), 
					"action/share/event", 0, new Date().getTime()));
			
			// Builds two messages from string resources: the first fills in a handle and the event
			// nickname as a hashtag, the second fills in the hashtag and a page link made from the
			// nickname.
			String twitterText = String.format(mainActivity.getString(R.string.twitter_event_share), "@sampleapp", "#" + mainActivity.currentEvent.getNickname()) ; 
			String shareMessageText = String.format(mainActivity.getString(R.string.facebook_event_share), "#" + mainActivity.currentEvent.getNickname(), "http://sample.example/" + mainActivity.currentEvent.getNickname() + "/#front");			
	
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			 
			Intent mainIntent = new Intent(android.content.Intent.ACTION_SEND);
			mainIntent.setType("image/jpeg");
			// The image/jpeg query only lists the installed apps that can share; the intents
			// actually sent carry plain text.
			List<ResolveInfo> resInfo = mainActivity.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
			int count = 0;
			if (!resInfo.isEmpty()){
			    for (ResolveInfo resolveInfo : resInfo) {
			        String packageName = resolveInfo.activityInfo.packageName;
			        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
			        targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        targetedShareIntent.setType("text/plain");
			        String textMsg = "";	 	        
			        // The package name chooses the text: two name patterns get the second message,
			        // one package prefix gets the first, and any other app is skipped, so the
			        // chooser lists only these.
			        if(packageName.contains("facebook"))
			        	textMsg = shareMessageText;
			        else if(packageName.startsWith("com.twitter.android"))
			            textMsg = twitterText;
			        else if(packageName.contains("whatsapp"))
			            textMsg = shareMessageText;		        
			        else 
			        	continue;
			            targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textMsg);	        
			        targetedShareIntent.setPackage(packageName);
			        targetedShareIntents.add(targetedShareIntent);	        
			        count++;
			    }	
			    // With three matching apps, the first intent becomes the chooser's base and the
			    // other two are added through EXTRA_INITIAL_INTENTS; with none, a toast says no
			    // app can share. If the query returns no activities at all, neither happens.
			    if(count == 0){
			    	ToastHelper.make(R.string.toastNoAppToShare, mainActivity);
			    }else {
			    	 Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.action_share));
					 chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));	 
					 startActivity(chooserIntent);
			    }
			}		
			// The item counts as handled whichever branch ran.
			return true;
		case R.id.action_save_to_calendar: {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			// Same seconds-to-milliseconds conversion as the duration field's calendar intent.
			intent.putExtra("beginTime", Long.parseLong(mainActivity.currentEvent.getDateBegin())*1000L);
			intent.putExtra("allDay", false);
			intent.putExtra("endTime", Long.parseLong(mainActivity.currentEvent.getDateEnd())*1000L);
			intent.putExtra("title", mainActivity.currentEvent.getName());
			intent.putExtra("description", mainActivity.currentEvent.getDescription());
			intent.putExtra("eventLocation", mainActivity.currentEvent.getAddress() + " - " + mainActivity.currentEvent.getCity() + ", " + mainActivity.currentEvent.getState());
			startActivity(intent);			
			return true;
		}	
		case R.id.action_refresh:
			new RefreshEventInformation(); 
			return true;
	
		case R.id.action_send_message:
			Intent intent = new Intent(mainActivity, SendMessageActivity.class);
			intent.putExtra("TARGET", Constants.MESSAGE_EVENT);
			// Started from the activity, so the result for Codes.FOR_SEND_MESSAGE goes to the
			// activity's onActivityResult, not to this fragment's.
			mainActivity.startActivityForResult(intent, Codes.FOR_SEND_MESSAGE);
			mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
			
			return true;
		case R.id.action_edit:
			mainActivity.loadFragment(8, false);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);			
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Clearing first leaves only the copy_share items; the same menu serves all four
		// registered text views.
		menu.clear();
		
		mainActivity.getMenuInflater().inflate(R.menu.copy_share, menu);
		
		// The cast holds because only TextViews are registered for this context menu.
		forCopy = (TextView) v;
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_copy:
            	ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            	// Puts the pressed view's displayed text on the clipboard, including the
            	// underlined fields' text.
            	clipboard.setText(forCopy.getText());
            	ToastHelper.make(R.string.toastTextCopied, mainActivity);													
                break;                    
            default:
                break;
        }
        // The super call's result is returned for every item, even after a copy.
        return super.onContextItemSelected(item);
    }	
	
	
	// Refresh request and its response handler in one object: the constructor sends the call and
	// requestResults, invoked later, replaces the shown event.
	class RefreshEventInformation implements Delegate{
		
		public RefreshEventInformation() {
			
			// Clears any earlier unavailable-content screen before the new request, so an old
			// error does not stay up while reloading.
			mainActivity.unavailableContentHandler.dismiss();
			
			// A signed-in user refreshes with their token; without a user the token-less variant
			// is called.
			if(user != null){
				mainActivity.currentEvent.refresh(user.getTokenID(), new DefAPI(this));
			}
			else		
				mainActivity.currentEvent.refresh(new DefAPI(this));
		}

		@Override
		public void requestResults(boolean netConnection,HttpResponse responseData, JSONObject responseContent, String responseId) {
			if(netConnection) {
				
				switch (responseData.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					try {
						// Only the first element of the "data" array is used as the event.
						JSONObject eventObject = responseContent.getJSONArray("data").getJSONObject(0);
						Event currentEvent = new Event(eventObject);
						
						
						// The new event is saved locally, then placed in the activity and in
						// GlobalContents, so both read the same object.
						currentEvent.saveToBD(mainActivity);
						
						mainActivity.currentEvent = currentEvent;

						// Global data
						globalContents.setCurrentEvent(currentEvent);
						globalContents.storeCurrentEventForSession();
												
						// Rebinds every view, which also sends another advertisement request.
						elaborateView();							
					} catch (JSONException e) {
						mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
						e.printStackTrace();
					}
					break;
				default:
					// Any status other than 200 shows the same no-network screen as a missing
					// connection or unreadable JSON.
					mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
					break;
				}
			} else {
				mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
			}
			// Runs on every outcome, so the pull indicator stops whether the refresh succeeded or
			// not.
			mPullToRefreshLayout.setRefreshing(false);
		}
		
		@Override public DefAPI getAPI() {					
			return null;
		}
		
		@Override public Context getContext() {
			return mainActivity;
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int viewId, int completePosition) {
			
		}	
	}	
}
