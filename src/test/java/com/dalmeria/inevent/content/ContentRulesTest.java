/*
 * Checks two rules through the app's screens: which stored events the offline list shows, and that
 * the signed-in user's token is still there after an event's people are saved. The first test
 * seeds the local store and points requests at loopback port 1. The second signs in, opens an
 * event, waits for its people to be stored, then clears the cached contents and reads the token
 * again.
 */
package com.dalmeria.inevent.content;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.AppTest;
import com.dalmeria.inevent.EntryJobsTest;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.ProfileEventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.network.DefAPI;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

/** Issue 3's rules the entry jobs rest on. */
public class ContentRulesTest extends AppTest {

	@Test
	public void offlineListKeepsApprovedEventsAndUnapprovedOnesNotEnded() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Times are epoch seconds: this event ended 80000 s ago, event 12 ends in 80000 s, and
		// event 13 ended 8000 s ago.
		stored(11, "Approved, ended", "1", now - 90000, now - 80000);
		stored(12, "Awaiting, open", "0", now - 1000, now + 80000);
		stored(13, "Awaiting, ended", "0", now - 9000, now - 8000);
		// Requests go to loopback port 1, so the screen is expected to show its no-network layout,
		// which the wait below checks for.
		DefAPI.server = "http://127.0.0.1:1/";

		ProfileEventActivity screen = EntryJobsTest.start(ProfileEventActivity.class, null);
		EventsAdapter list = (EventsAdapter) ((ListView) screen.findViewById(R.id.listView)).getAdapter();
		waitFor(() -> screen.findViewById(R.id.layoutNoNetwork).getVisibility() == View.VISIBLE);
		// Of the three stored events, only 13, which is unapproved and already ended, is dropped.
		assertEquals(2, list.getCount());
		assertEquals("Awaiting, open", list.dataList.get(0).name);
		assertEquals("Approved, ended", list.dataList.get(1).name);
	}

	@Test
	public void userTokenSurvivesSavingTheEventsPeople() throws Exception {
		String token = signIn("attendee@inevent.test", "attendee123").getTokenID();
		ProfileEventActivity screen = EntryJobsTest.openList();
		EntryJobsTest.clickEvent((ListView) screen.findViewById(R.id.listView), 1);
		EntryJobsTest.next(screen, EventActivity.class);
		DatabaseHelper dh = ContentHelper.getDbHelper(app);
		waitFor(() -> dh.getPersonEventDao().queryForEq("event_id", 1).size() == 4);
		assertNotNull(dh.getPersonDao().queryForId(2));

		Field single = GlobalContents.class.getDeclaredField("globalContents");
		single.setAccessible(true);
		// Nulling the static field drops the cached instance, so the token read next cannot come
		// from it.
		single.set(null, null);
		assertEquals(token, GlobalContents.getGlobalContents(app).getAuthenticatedUser().getTokenID());
	}

	private void stored(int id, String name, String approved, long begin, long end) throws Exception {
		new Event(new JSONObject().put("eventID", id).put("name", name).put("approved", approved)
				.put("dateBegin", "" + begin).put("dateEnd", "" + end)).saveToBD(app);
	}
}
