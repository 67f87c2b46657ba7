package com.dalmeria.inevent.content;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the shared database helper, and keeps the signed-in user and the per-event access code records
 * in the app's preferences (so they survive the process, and saving people lists can't erase the user's token).
 */
public class ContentHelper {

	private static final String PREFERENCES = "content";
	private static final String USER = "authenticatedUser";

	private static DatabaseHelper dbHelper = null;
	private static ContentHelper contentHelper = null;

	public static synchronized DatabaseHelper getDbHelper(Context context) {
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(context.getApplicationContext());
		return dbHelper;
	}

	/** The shared helper if one was made already, else null. */
	static synchronized DatabaseHelper peekDbHelper() {
		return dbHelper;
	}

	public static synchronized ContentHelper getContentHelper(Context context) {
		if (contentHelper == null)
			contentHelper = new ContentHelper();
		return contentHelper;
	}

	/** Makes the person the signed-in user, here and in the preferences. */
	public void insertAuthenticatedUser(Person person, Context context) {
		person.saveToBD(context);
		GlobalContents.getGlobalContents(context).setAuthenticatedUser(person);
	}

	public int getTriesForPassword(Context context, Event event) {
		return preferences(context).getInt("tries." + event.getEventID(), 0);
	}

	public void setTriesForPassword(Context context, Event event, int tries) {
		preferences(context).edit().putInt("tries." + event.getEventID(), tries).apply();
	}

	public void setHasGivenCorrectPassword(Context context, Event event) {
		preferences(context).edit().putBoolean("password." + event.getEventID(), true).apply();
	}

	static boolean hasGivenCorrectPassword(Context context, Event event) {
		return preferences(context).getBoolean("password." + event.getEventID(), false);
	}

	static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static void storeUser(Context context, Person person) {
		SharedPreferences.Editor editor = preferences(context).edit();
		if (person == null)
			editor.remove(USER);
		else
			editor.putString(USER, person.toJSON().toString());
		editor.apply();
	}

	static Person loadUser(Context context) {
		String json = preferences(context).getString(USER, null);
		if (json == null) return null;
		try {
			return new Person(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/** The user's role in an event, as the server gave it (0 when unknown). */
	static int getRole(Context context, int eventID) {
		return preferences(context).getInt("role." + eventID, 0);
	}

	static void setRole(Context context, int eventID, int role) {
		preferences(context).edit().putInt("role." + eventID, role).apply();
	}

	/** Forgets the user and the roles kept for them. */
	static void clearUser(Context context) {
		SharedPreferences preferences = preferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : preferences.getAll().keySet())
			if (key.equals(USER) || key.startsWith("role."))
				editor.remove(key);
		editor.apply();
	}

	/** A JSON flag given as true/false, 1/0 or "1"/"0". */
	static boolean flag(JSONObject json, String key) {
		Object value = json.opt(key);
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() == 1;
		return value != null && (value.toString().equals("1") || value.toString().equals("true"));
	}

	/** A JSON value as text, the fallback when absent or null. */
	static String text(JSONObject json, String key, String fallback) {
		if (json.isNull(key)) return fallback;
		return json.optString(key, fallback);
	}
}
