package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureNewFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Staff create an activity of the current event. LectureNewFragment answers 100 once it is saved.
 */
public class LectureNewActivity extends ToolbarActivity {

	public Event currentEvent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment bounds its date pickers by this event.
		currentEvent = GlobalContents.getGlobalContents(this).getCurrentEvent();

		if (savedInstanceState == null) {
			currentFragment = new LectureNewFragment();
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
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
