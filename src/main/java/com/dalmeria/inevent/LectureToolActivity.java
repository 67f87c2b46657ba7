package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

/**
 * LectureToolActivity is the base of the lecture tool screens (comments, questions, presence, quizzes)
 * and of ChatActivity: a pull-to-refresh list with a send row (activity_tool_list) that goes back with
 * a slide. Subclasses set up their own part in onCreateTool and load in onRefresh.
 */
public abstract class LectureToolActivity extends ToolbarActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	public Event currentEvent = null;
	public Person currentUser = null;
	public Lecture currentLecture = null;
	public Tracking tracking;
	protected com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
	protected ListView listView;
	protected EditText fieldMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracking = Tracking.getInstance(this);
		setContentView(R.layout.activity_tool_list);

		GlobalContents globalContents = GlobalContents.getGlobalContents(this);
		currentEvent = globalContents.getCurrentEvent();
		currentUser = globalContents.getAuthenticatedUser();
		currentLecture = globalContents.getCurrentLecture();
		if (!canOpen()) finish();
		else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
			mPullToRefreshLayout.setOnRefreshListener(this);
			GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
			listView = (ListView) findViewById(R.id.list);
			fieldMessage = (EditText) findViewById(R.id.fieldMessage);

			onCreateTool();
		}
	}

	/**
	 * The tools are offered only to signed-in users from an open lecture.
	 */
	protected boolean canOpen() {
		return currentLecture != null && currentUser != null;
	}

	/**
	 * Sets up the screen's own part once the list is in place; the screen has opened.
	 */
	protected abstract void onCreateTool();

	/**
	 * Tracks the tool screen of the current lecture, titles it and sets the text shown on an empty list.
	 */
	protected void openTool(String screen, int title, int emptyText) {
		tracking.track(new Tracking.Data(currentEvent.getEventID(), screen, currentLecture.getActivityID(), new Date().getTime()));
		getSupportActionBar().setTitle(title);
		((TextView) findViewById(R.id.textEmptyText)).setText(emptyText);
	}

	/**
	 * Gives the send row its hint; a tap on send passes the trimmed text to send.
	 */
	protected void setUpSendRow(int hint) {
		fieldMessage.setHint(hint);
		findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(fieldMessage.getText().toString().trim());
			}
		});
	}

	/**
	 * Sends the text of the send row (screens that call setUpSendRow).
	 */
	protected void send(String text) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracking.dispatch();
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
