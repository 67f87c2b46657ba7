package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileEventFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

/**
 * The launcher. It shows a {@link com.dalmeria.inevent.fragment.ProfileEventFragment}:
 * the list of events and the way into one. On the first run it opens the tutorial instead.
 */
public class ProfileEventActivity extends ToolbarActivity {
	public GlobalContents globalContents;
	public Tracking tracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);
		globalContents = GlobalContents.getGlobalContents(this);

		// The tutorial opens a new list screen when it ends, so this one closes.
		if (TutorialActivity.isFirstTime(this)) {
			startActivity(new Intent(this, TutorialActivity.class));
			finish();
		}
		else {
			// ToolbarActivity builds unavailableContentHandler from this layout's empty and
			// no-network views.
			setContentView(R.layout.activity_profile_event);

			// On recreation the fragment manager restores the fragment, so it is added only on
			// first creation.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, new ProfileEventFragment()).commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests 6 and 8 (sign-in, 106) come from the fragment and reach it through super.
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the profile screen. If the user was signed out there, the list starts over
		// for a guest.
		if (requestCode == 1 && globalContents.getAuthenticatedUser() == null) {
			startActivity(new Intent(this, ProfileEventActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tracked screen views are sent when the screen is destroyed.
		tracking.dispatch();
	}
}
