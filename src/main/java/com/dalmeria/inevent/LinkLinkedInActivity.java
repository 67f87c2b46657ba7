package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.linkedin.platform.LISessionManager;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Links the LinkedIn account the user names to the signed-in user. Ends with result 105.
 */
public class LinkLinkedInActivity extends ToolbarActivity {
	private EditText editEmail;
	private ProgressDialog dialog;
	private Person user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_linkedin);
		getSupportActionBar().setTitle(R.string.linkedInLink);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Opened only from the profile, so a user is signed in.
		user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

		editEmail = (EditText) findViewById(R.id.editLinkedInEmail);
		findViewById(R.id.buttonLinkedInContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LISessionManager.Member member = LISessionManager.authorize(editEmail.getText().toString());
				if (member == null)
					editEmail.setError(getString(R.string.errEmailInvalid));
				else
					new LinkLinkedIn(member);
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

	class LinkLinkedIn implements Delegate {
		private DefAPI api = new DefAPI(this);
		private String linkedInID;

		public LinkLinkedIn(LISessionManager.Member member) {
			linkedInID = member.id;
			dialog = ProgressDialog.show(LinkLinkedInActivity.this, "", getString(R.string.linkedInProgressLinking), true);
			user.updateLinkedIn(member.accessToken, api);
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String what) {
			dialog.dismiss();

			if (hasInternet) {
				switch (response.getStatusLine().getStatusCode()) {
				case 200:
					// Kept as ProfileFragment keeps a linked Facebook account.
					user.setLinkedInID(linkedInID);
					user.saveToBD(LinkLinkedInActivity.this);
					GlobalContents.getGlobalContents(LinkLinkedInActivity.this).setAuthenticatedUser(user);

					ToastHelper.make(R.string.toastAccountLinked, LinkLinkedInActivity.this);
					setResult(Codes.FOR_LINKEDIN_LINKAGE_OK);
					finish();
					break;

				// 406: that LinkedIn account belongs to someone else.
				case 406:
					ToastHelper.make(R.string.toastLinkedInAlreadyLinked, LinkLinkedInActivity.this);
					break;

				default:
					ToastHelper.make(R.string.toastNetworkError, LinkLinkedInActivity.this);
					break;
				}
			} else
				ToastHelper.make(R.string.toastNetworkError, LinkLinkedInActivity.this);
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
			return LinkLinkedInActivity.this;
		}
	}
}
