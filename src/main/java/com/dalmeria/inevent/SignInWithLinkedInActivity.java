package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.linkedin.platform.LISessionManager;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with the LinkedIn account the user names: LinkedIn vouches for it with a token, which the
 * server exchanges for an app session. Ends with result 107.
 */
public class SignInWithLinkedInActivity extends ToolbarActivity {
	private EditText editEmail;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_linkedin);
		getSupportActionBar().setTitle(R.string.linkedInSignIn);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		editEmail = (EditText) findViewById(R.id.editLinkedInEmail);
		findViewById(R.id.buttonLinkedInContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LISessionManager.Member member = LISessionManager.authorize(editEmail.getText().toString());
				if (member == null)
					editEmail.setError(getString(R.string.errEmailInvalid));
				else
					new SignInWithLinkedIn(member.accessToken);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class SignInWithLinkedIn implements Delegate {
		private DefAPI api = new DefAPI(this);

		public SignInWithLinkedIn(String linkedInToken) {
			dialog = ProgressDialog.show(SignInWithLinkedInActivity.this, "", getString(R.string.signInProgress), true);
			Person.signInWithLinkedIn(linkedInToken, api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String what) {
			dialog.dismiss();

			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					try {
						// Stored as the other ways in store it (SignInFragment).
						Person authenticatedPerson = new Person(result.getJSONArray("data").getJSONObject(0));
						Event event = GlobalContents.getGlobalContents(SignInWithLinkedInActivity.this).getCurrentEvent();
						if (event != null)
							authenticatedPerson.refresh(event, SignInWithLinkedInActivity.this);

						new SignInFragment.BindDevice(authenticatedPerson, SignInWithLinkedInActivity.this);
						ContentHelper.getContentHelper(SignInWithLinkedInActivity.this).insertAuthenticatedUser(authenticatedPerson, SignInWithLinkedInActivity.this);

						setResult(Codes.FOR_LOGIN_LINKEDIN_OK);
						finish();
					} catch (JSONException e) {
						ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
						e.printStackTrace();
					}
					break;

				default:
					ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
					break;
				}
			} else
				ToastHelper.make(R.string.toastNetworkError, SignInWithLinkedInActivity.this);
		}

		@Override
		public void bitmapDelegate(Bitmap bm, int position, int id) {

		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return SignInWithLinkedInActivity.this;
		}
	}
}
