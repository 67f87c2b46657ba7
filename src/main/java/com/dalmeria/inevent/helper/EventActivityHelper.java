package com.dalmeria.inevent.helper;

/**
 * State shared with EventActivity: whether the full schedule tabs are shown.
 */
public class EventActivityHelper {

	private static EventActivityHelper helper;

	public boolean inSchedule = false;

	public static synchronized EventActivityHelper getHelper() {
		if (helper == null)
			helper = new EventActivityHelper();
		return helper;
	}
}
