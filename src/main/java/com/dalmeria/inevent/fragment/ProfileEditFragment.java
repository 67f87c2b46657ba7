/*
 * Shows the authenticated user's name, headline, e-mail and phone in editable fields, and checks
 * them when the save menu item is picked. Saving copies the fields into the shared Person, stores
 * it locally and sends an edit of four fields. A local SaveProfile delegate counts the replies and
 * shows one toast at the end. When an event is selected, a PrivacyManager loads the user's privacy
 * for that event into the switch, and saving also sends the switch state. Save and cancel both
 * leave this screen through EventActivity.loadFragment or by placing a ProfileFragment in
 * R.id.container.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Requires the host activity to be a ToolbarActivity and GlobalContents to hold an authenticated
 * user, since onCreateView casts the activity and reads the user without a null check.
 */
@SuppressLint("DefaultLocale")
public class ProfileEditFragment extends Fragment implements OnRefreshListener {
	public static String TAG = "EventActivity$ProfileEditFragment";
	private ToolbarActivity mainActivity = null;
	private GlobalContents globalContents;
	private Person user;
	private Event currentEvent;

	private EditText userName;
	private EditText userHeadline;
	private EditText userEmail;
	private EditText userPhone;
	private Switch switchPrivate;
	private View loadPrivate;

	private Tracking tracking;

	/**
	 * Created only when an event is selected and null otherwise, so every use is guarded by
	 * currentEvent != null.
	 */
	private PrivacyManager privacyManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainActivity = (ToolbarActivity) getActivity();

		globalContents = GlobalContents.getGlobalContents(mainActivity);

		user = globalContents.getAuthenticatedUser();
		currentEvent = globalContents.getCurrentEvent();

		// Tracking needs an event ID, so it is only recorded when an event is selected; the entry
		// carries the member ID and the current time in epoch milliseconds.
		if (currentEvent != null) {
			tracking = Tracking.getInstance(getActivity());
			tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/profile/edit", user.getMemberID(), new Date().getTime()));
		}

		mainActivity.getSupportActionBar().setTitle(R.string.Profile);

		View rootView = inflater.inflate(R.layout.fragment_edit_profile,
				container, false);

		userName = (EditText) rootView.findViewById(R.id.editTextName);
		userHeadline = (EditText) rootView
				.findViewById(R.id.editTextUserHeadline);
		userEmail = (EditText) rootView.findViewById(R.id.editTextUserEmail);
		userPhone = (EditText) rootView.findViewById(R.id.editTextUserPhone);
		switchPrivate = (Switch) rootView.findViewById(R.id.switchPrivate);
		loadPrivate = rootView.findViewById(R.id.loadPrivate);

		// Constructing the manager starts the privacy load at once. Without an event, the whole
		// privacy block is hidden.
		if (currentEvent != null) privacyManager = new PrivacyManager();
		else rootView.findViewById(R.id.layoutPrivacy).setVisibility(View.GONE);

		userName.setText(user.getName());

		// Empty headline, e-mail or phone values are not written, so those fields stay as the
		// layout inflates them.
		if (!user.getHeadline().equals(""))
			userHeadline.setText(user.getHeadline());
		if (!user.getEmail().equals(""))
			userEmail.setText(user.getEmail());
		if (!user.getTelephone().equals(""))
			userPhone.setText(user.getTelephone());

		return rootView;
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Prevents duplication of menu items later
		if (menu.hasVisibleItems())
			menu.clear();

		inflater.inflate(R.menu.edit_profile, menu);

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_save:

			GlobalContents.dismissKeyboard(mainActivity);

			// Every check runs before err is read, so each invalid field shows its own error at
			// once and nothing is sent while any error stands.
			boolean err = false;

			// The length test alone covers the empty case. For example, "Al" has length 2 < 3 and
			// is rejected, while "Ana" passes.
			if (userName.getText().toString().equals("")
					|| userName.getText().length() < 3) {
				userName.setError(getString(R.string.errTextTooShort));
				err = true;
			}

			// The regex is only tried once the e-mail is at least three characters long, so a
			// short value gets the too-short message rather than the invalid one.
			if (userEmail.getText().toString().equals("")
					|| userEmail.getText().length() < 3) {
				userEmail.setError(getString(R.string.errTextTooShort));
				err = true;
			} else if (!isValidEmailAddress(userEmail.getText().toString())) {
				userEmail.setError(getString(R.string.errEmailInvalid));
				err = true;
			}

			if (userHeadline.getText().toString().equals("")
					|| userHeadline.getText().length() < 3) {
				userHeadline.setError(getString(R.string.errTextTooShort));
				err = true;
			}

			// The phone is optional: "" passes, "12" is rejected, and "123" passes.
			if ((userPhone.getText().length() < 3)
					&& !userPhone.getText().toString().equals("")) {
				userPhone.setError(getString(R.string.errTextTooShort));
				err = true;
			}

			if (!err) {

				// The constructor performs the whole save. The instance then only receives
				// replies, through requestResults.
				class SaveProfile implements Delegate {

					private int counter = 0;
					private boolean refused = false;
					// The first failed reply's status (0 with no connection); 200 while all succeed
					private int status = 200;
					// The e-mail the server holds, kept again if it refuses the new one
					private String email = user.getEmail();

					public SaveProfile() {
						user.setName(userName.getText().toString());
						user.setHeadline(userHeadline.getText().toString());
						user.setEmail(userEmail.getText().toString());
						user.setTelephone(userPhone.getText().toString());

						// A checked switch means public, so its negation is sent as isPrivate.
						// This matches the load, where private == 0 checks the switch.
						if (currentEvent != null) privacyManager.updatePrivacy(!switchPrivate.isChecked());

						// The existing reply comment ties the counter == 4 test to this array, so
						// its length must stay equal to that number.
						String[] fields = { new String("name"),
								new String("email"),
								new String("telephone"),
								new String("headline") };

						DefAPI api = new DefAPI(this);

						// The edits are stored locally and set as the authenticated user before
						// the request goes out; only a refused e-mail is undone when its reply
						// comes.
						user.saveToBD(mainActivity);
						GlobalContents.getGlobalContents(mainActivity)
								.setAuthenticatedUser(user);

						try {
							user.edit(fields, api);
						} catch (NoSuchFieldException | IllegalAccessException
								| IllegalArgumentException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void bitmapDelegate(Bitmap bm, int position, int id) {

					}

					@Override
					public void requestResults(boolean hasInternet,
							HttpResponse response, JSONObject result,
							String operation) {

						counter++;
						if (status == 200) status = hasInternet ? response.getStatusLine().getStatusCode() : 0;

						// A 406 refuses the e-mail (already in use): the old one is kept again.
						if (hasInternet && response.getStatusLine().getStatusCode() == 406) {
							refused = true;
							user.setEmail(email);
							user.saveToBD(mainActivity);
						}

						// The toast waits for the fourth callback on this delegate, one per entry
						// in fields. A refusal among the replies is reported then; otherwise the
						// first failed reply's status, if any, picks the message.
						if (counter == 4) {
							if (refused) ToastHelper.make(R.string.toastEmailAlreadyExists, mainActivity);
							else {
								switch (status) {
								case 200: // OK
									ToastHelper.make(R.string.toastEditSuccess, mainActivity);
									break;

								case 401: // Not Authorized
									ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
									GlobalContents.signOut(mainActivity);
									break;

								default:
									ToastHelper.make(R.string.toastCantSynchronize, mainActivity);
									break;
								}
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
				}

				new SaveProfile();

				// Navigation happens as soon as the requests are sent, without waiting for the
				// replies. The later toast is shown through mainActivity.
				if (mainActivity instanceof EventActivity)
					((EventActivity) mainActivity).loadFragment(Constants.FRAGMENT_SETTINGS, false);
				else {
					mainActivity.currentFragment = new ProfileFragment();
					mainActivity.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.container,
									mainActivity.currentFragment)
							.commit();
				}

			}

			break;

		case R.id.action_cancel:

			GlobalContents.dismissKeyboard(mainActivity);

			if (mainActivity instanceof EventActivity)
				((EventActivity) mainActivity).loadFragment(Constants.FRAGMENT_SETTINGS, false);
			else {
				mainActivity.currentFragment = new ProfileFragment();
				mainActivity.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container,
								mainActivity.currentFragment)
						.commit();
			}

			break;
		}

		return true;
	}

	public static boolean isValidEmailAddress(String email) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Required by OnRefreshListener; a refresh gesture does nothing here.
	 */
	@Override
	public void onRefreshStarted(View view) {
	}

	/**
	 * The type field records which request went out last on the shared api: 0 for a load, 1 for an
	 * update. Only replies that arrive while type is 0 change any views.
	 */
	private class PrivacyManager implements Delegate {
		private int type = 0;
		private DefAPI api = new DefAPI(this);

		public PrivacyManager() {
			loadPrivacy();
		}

		public void loadPrivacy() {
			type = 0;
			user.loadPrivacy(currentEvent.getEventID(), api);
		}

		public void updatePrivacy(boolean isPrivate) {
			type = 1;
			user.updatePrivacy(currentEvent.getEventID(), isPrivate, api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String operation) {
			// On a load reply, the spinner is hidden and the switch is shown and checked by
			// default. Only a 200 reply whose data[0].private equals 0 keeps it checked; any other
			// value unchecks it. A JSON error leaves the default in place.
			if (type == 0) {
				switchPrivate.setVisibility(View.VISIBLE);
				loadPrivate.setVisibility(View.GONE);

				switchPrivate.setChecked(true);

				if (hasInternet && response.getStatusLine().getStatusCode() == 200) {
					try {
						JSONObject privacy = result.getJSONArray("data").getJSONObject(0);
						switchPrivate.setChecked(privacy.getInt("private") == 0);
					} catch (JSONException e) {}
				}
			}
		}

		@Override
		public DefAPI getAPI() { return null; }

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {}

		@Override
		public Context getContext() {
			return null;
		}
	}

}
