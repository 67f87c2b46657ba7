/*
 * Mirrors an event as the server sends it and as it is stored locally. The JSON constructor fills
 * every field, falling back to defaults for missing keys and replacing non-numeric coordinates and
 * dates through number(). The object is stored with ORMLite through saveToBD, and populatePeople
 * and populateSpeakers fill the in-memory lists from the link tables. The server methods only pass
 * a route and key/value pairs to DefAPI.send, and nothing here reads the answer. Getters return
 * the field's starting default in place of null, except that a null enrollmentEnd falls back to
 * dateEnd.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmeria.inevent.network.DefAPI;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An event, stored and as the server gives it, with the event's server calls. Dates are epoch seconds in
 * decimal strings. approved is the user's enrolment ("1" enrolled and approved).
 */
@DatabaseTable
public class Event {

	/**
	 * Primary key: createOrUpdate matches rows by this id, so saving another Event with the same
	 * id overwrites the stored row.
	 */
	@DatabaseField(id = true)
	private int eventID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String nickname = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String cover = "";
	@DatabaseField
	private String address = "";
	@DatabaseField
	private String city = "";
	@DatabaseField
	private String state = "";
	/**
	 * Kept as text; the JSON constructor only keeps a value that parses as a double, otherwise
	 * "0".
	 */
	@DatabaseField
	private String latitude = "0";
	@DatabaseField
	private String longitude = "0";
	/**
	 * Epoch seconds as text; "0" is what a missing or non-numeric value becomes.
	 */
	@DatabaseField
	private String dateBegin = "0";
	@DatabaseField
	private String dateEnd = "0";
	@DatabaseField
	private String enrollmentEnd = "0";
	@DatabaseField
	private String fugleman = "";
	@DatabaseField
	private String ticketURL = "";
	@DatabaseField
	private String email = "";
	/**
	 * Starts as "0" for rows and in getApproved, but the JSON constructor writes "-1" when the key
	 * is missing or not numeric.
	 */
	@DatabaseField
	private String approved = "0";
	/**
	 * A JSON object without a "public" key counts as public.
	 */
	@DatabaseField
	private boolean publicEvent = true;

	/**
	 * Not database fields, so they are never stored; they stay empty until populatePeople or
	 * populateSpeakers runs.
	 */
	private List<Person> people = new ArrayList<Person>();
	private List<Speaker> speakers = new ArrayList<Speaker>();
	/**
	 * Cover bitmap cached in memory by getCoverBm; not stored.
	 */
	private Bitmap coverBm = null;

	/**
	 * No-argument constructor for ORMLite, which builds rows read from the table through it.
	 */
	Event() {
	}

	public Event(JSONObject json) throws JSONException {
		// getInt throws JSONException when eventID is missing or not a number, so the whole object
		// fails; every other field has a fallback.
		eventID = json.getInt("eventID");
		name = ContentHelper.text(json, "name", "");
		nickname = ContentHelper.text(json, "nickname", "");
		description = ContentHelper.text(json, "description", "");
		cover = ContentHelper.text(json, "cover", "");
		address = ContentHelper.text(json, "address", "");
		city = ContentHelper.text(json, "city", "");
		state = ContentHelper.text(json, "state", "");
		latitude = number(ContentHelper.text(json, "latitude", "0"), "0");
		longitude = number(ContentHelper.text(json, "longitude", "0"), "0");
		dateBegin = number(ContentHelper.text(json, "dateBegin", "0"), "0");
		dateEnd = number(ContentHelper.text(json, "dateEnd", "0"), "0");
		// Must follow the dateEnd line, since it falls back to the already checked dateEnd for a
		// missing or non-numeric value: dateEnd "1700000000" with enrollmentEnd "abc" gives
		// "1700000000".
		enrollmentEnd = number(ContentHelper.text(json, "enrollmentEnd", dateEnd), dateEnd);
		fugleman = ContentHelper.text(json, "fugleman", "");
		ticketURL = ContentHelper.text(json, "ticketURL", "");
		email = ContentHelper.text(json, "email", "");
		approved = number(ContentHelper.text(json, "approved", "-1"), "-1");
		// Short-circuits: when the key is absent, flag is never called and the result is true.
		publicEvent = !json.has("public") || ContentHelper.flag(json, "public");
	}

	/**
	 * Only checks that the text parses as a double and then returns the original text unchanged,
	 * so "12.5" stays "12.5", "1e3" stays "1e3", and "" or "abc" give the fallback.
	 */
	private static String number(String value, String fallback) {
		try {
			Double.parseDouble(value);
			return value;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// GETTERS AND SETTERS

	public int getEventID() {
		return eventID;
	}

	public String getName() {
		// As in every getter below, a null column read back from the table becomes the field's
		// default, so callers never get null.
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname != null ? nickname : "";
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCover() {
		return cover != null ? cover : "";
	}

	/** The cover from the image cache, or null when it was not loaded yet. */
	public Bitmap getCoverBm(Context context) {
		// Only tries when nothing is cached and there is a cover URL; if the file is not on disk
		// yet or fails to decode, coverBm stays null and the next call tries again.
		if (coverBm == null && getCover().length() > 0) {
			// Creating GlobalContents initialises the ImageLoader singleton; without this call the
			// disc cache lookup below would hit an uninitialised loader.
			GlobalContents.getGlobalContents(context);
			File file = ImageLoader.getInstance().getDiscCache().get(cover);
			if (file != null && file.exists())
				coverBm = BitmapFactory.decodeFile(file.getPath());
		}
		return coverBm;
	}

	public String getAddress() {
		return address != null ? address : "";
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city != null ? city : "";
	}

	public String getState() {
		return state != null ? state : "";
	}

	public String getLatitude() {
		return latitude != null ? latitude : "0";
	}

	public String getLongitude() {
		return longitude != null ? longitude : "0";
	}

	public String getFugleman() {
		return fugleman != null ? fugleman : "";
	}

	public String getTicketURL() {
		return ticketURL != null ? ticketURL : "";
	}

	public String getEmail() {
		return email != null ? email : "";
	}

	public String getDateBegin() {
		return dateBegin != null ? dateBegin : "0";
	}

	public void setDateBegin(String dateBegin) {
		this.dateBegin = dateBegin;
	}

	public String getDateEnd() {
		return dateEnd != null ? dateEnd : "0";
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public String getEnrollmentEnd() {
		// A null enrollmentEnd means enrolment closes when the event ends.
		return enrollmentEnd != null ? enrollmentEnd : getDateEnd();
	}

	public String getApproved() {
		return approved != null ? approved : "0";
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public boolean isPublic() {
		return publicEvent;
	}

	// DATABASE

	public void saveToBD(Context context) {
		try {
			// Inserts or updates by eventID; a SQLException is only printed, and the caller is not
			// told.
			ContentHelper.getDbHelper(context).getEventDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Loads the people bound to this event, sorted by name, into getPeople(). */
	public void populatePeople(DatabaseHelper dh) throws SQLException {
		// Filters the person-event link table by this event, joins it to the person table, and
		// orders the people by name.
		QueryBuilder<PersonEvent, Integer> linkQb = dh.getPersonEventDao().queryBuilder();
		linkQb.where().eq("event_id", eventID);
		QueryBuilder<Person, Integer> personQb = dh.getPersonDao().queryBuilder();
		personQb.orderBy("name", true);
		// The list is replaced only after the query succeeds, so a SQLException leaves the
		// previous people in place.
		people = personQb.join(linkQb).query();
	}

	public List<Person> getPeople() {
		return people;
	}

	/** Loads the speakers bound to this event into getSpeakers(). */
	public void populateSpeakers(DatabaseHelper dh) throws SQLException {
		Dao<Speaker, Integer> speakerDao = dh.getSpeakerDao();
		List<Speaker> list = new ArrayList<Speaker>();
		// One speaker query per link; a link whose speaker row no longer exists is skipped.
		for (SpeakerEvent link : dh.getSpeakerEventDao().queryForEq("event_id", eventID)) {
			Speaker speaker = speakerDao.queryForId(link.getSpeaker().getSpeakerID());
			if (speaker != null)
				list.add(speaker);
		}
		// Built in a separate list and assigned at the end, so an exception midway leaves the old
		// speakers.
		speakers = list;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	// SERVER

	public static void getEvents(int offset, DefAPI api) {
		// offset is a paging position passed through as decimal text.
		api.send("event/list", "offset", String.valueOf(offset));
	}

	public static void getEventsForPerson(String tokenID, String selection, int offset, DefAPI api) {
		api.send("event/list.forPerson", "tokenID", tokenID, "selection", selection, "offset", String.valueOf(offset));
	}

	/**
	 * Same route as the overload below, plus the user's token.
	 */
	public static void find(String tokenID, String query, int offset, DefAPI api) {
		api.send("event/find", "tokenID", tokenID, "query", query, "offset", String.valueOf(offset));
	}

	public static void find(String query, int offset, DefAPI api) {
		api.send("event/find", "query", query, "offset", String.valueOf(offset));
	}

	public void refresh(String tokenID, DefAPI api) {
		// Does not change this object; the answer goes to the DefAPI's delegate.
		api.send("event/get", "tokenID", tokenID, "eventID", String.valueOf(eventID));
	}

	public void refresh(DefAPI api) {
		api.send("event/get", "eventID", String.valueOf(eventID));
	}

	/** One request per field, each sending the field's current value. */
	public void edit(String tokenID, String[] fields, DefAPI api) throws NoSuchFieldException, IllegalAccessException {
		for (String field : fields) {
			// Each entry must be the exact name of a field declared in Event: "name" sends the
			// current name, and publicEvent sends "true" or "false". An unknown name throws
			// NoSuchFieldException after the earlier fields have already been sent.
			Object value = Event.class.getDeclaredField(field).get(this);
			api.send("event/edit", "tokenID", tokenID, "eventID", String.valueOf(eventID), "key", field,
					"value", value != null ? value.toString() : "");
		}
	}

	public void checkAccessCode(String tokenID, String code, DefAPI api) {
		api.send("event/checkCode", "tokenID", tokenID, "eventID", String.valueOf(eventID), "code", code);
	}

	/** Enrols the user in this event. */
	public void bind(String tokenID, DefAPI api) {
		api.send("event/enroll", "tokenID", tokenID, "eventID", String.valueOf(eventID));
	}

	public void getTags(String tokenID, DefAPI api) {
		api.send("event/tags", "tokenID", tokenID, "eventID", String.valueOf(eventID));
	}

	public void getPeople(String tokenID, DefAPI api) {
		api.send("event/people", "tokenID", tokenID, "eventID", String.valueOf(eventID));
	}

	/** The event's activities (the flag is not sent: every caller passes false). */
	public void getActivities(boolean flag, DefAPI api) {
		api.send("event/activities", "eventID", String.valueOf(eventID));
	}

	public void getActivitiesForPerson(String tokenID, boolean flag, DefAPI api) {
		api.send("event/activities.forPerson", "tokenID", tokenID, "eventID", String.valueOf(eventID));
	}

	/** A page of the flow: selection "internal" or "social", offset in rows. */
	public void flow(String selection, String tokenID, int offset, DefAPI api) {
		api.send("event/flow", "tokenID", tokenID, "eventID", String.valueOf(eventID), "selection", selection,
				"offset", String.valueOf(offset));
	}

	/** Staff: a message to everyone in the event; it shows in the flow. */
	public void sendMessage(String tokenID, String message, DefAPI api) {
		api.send("event/sendMessage", "tokenID", tokenID, "eventID", String.valueOf(eventID), "message", message);
	}

	/** The user's rating (1 to 5) of the event. */
	public void feedback(String tokenID, String rate, DefAPI api) {
		api.send("event/feedback", "tokenID", tokenID, "eventID", String.valueOf(eventID), "rating", rate);
	}

	/**
	 * Whether the user still owes feedback for the event or activity with this id: data holds one entry
	 * then. The server tells events and activities apart by the id.
	 */
	public static void getFeedback(int id, String tokenID, DefAPI api) {
		// Static because the id may be an activity's rather than this event's.
		api.send("event/feedback.pending", "tokenID", tokenID, "id", String.valueOf(id));
	}

	/**
	 * The event's advertisements.
	 */
	public static class Advertisement {

		/**
		 * Takes the event id directly, so no Event object is needed.
		 */
		public static void find(int eventID, DefAPI api) {
			api.send("ad/find", "eventID", String.valueOf(eventID));
		}
	}
}
