/*
 * Hosts a single SpeakerFragment in the shared fragment layout and hands it the launching intent's
 * extras unchanged as its arguments; leaving by the back key or by the toolbar's up arrow both end
 * with the slide-out transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.SpeakerFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * One speaker, by the extra "speakerID" (a speaker already stored in the local database).
 */
public class SpeakerActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// SpeakerFragment reads "speakerID" in setArguments.
		if (savedInstanceState == null) {
			// Only on a fresh start: after recreation the fragment manager restores the fragment
			// it already holds, so adding here again would put a second copy in the container.
			currentFragment = new SpeakerFragment();
			currentFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, currentFragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes through onBackPressed so it gets the same finish transition as the back key.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
