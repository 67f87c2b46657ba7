/*
 * Mirrors an event's activity ("activity" on the server) as received and as stored locally. The
 * JSON constructor fills the fields, forcing the dates through seconds(), which keeps only whole
 * numbers. saveToBD and deleteFromBD write through ORMLite, and populateSpeakers fills the
 * in-memory speaker list from the speaker-lecture link table. The server methods only pass a route
 * and key/value pairs to DefAPI.send, and nothing here reads the answers.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity of an event ("activity" on the server), stored and as the server gives it, with its server
 * calls. Dates are epoch seconds in decimal strings; approved "1" means the user is enrolled in it.
 */
@DatabaseTable
public class Lecture {

	/**
	 * Primary key: createOrUpdate and deleteById both match rows by this id.
	 */
	@DatabaseField(id = true)
	private int activityID;
	/**
	 * The owning event's id, kept as text and indexed so that lookups of an event's activities
	 * need no full table scan.
	 */
	@DatabaseField(index = true)
	private String eventID = "";
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String location = "";
	@DatabaseField
	private String dateBegin = "0";
	@DatabaseField
	private String dateEnd = "0";
	@DatabaseField
	private String approved = "0";

	/**
	 * Not stored; it stays empty until populateSpeakers runs.
	 */
	private List<Speaker> speakers = new ArrayList<Speaker>();

	/**
	 * No-argument constructor for ORMLite, which builds rows read from the table through it.
	 */
	Lecture() {
	}

	public Lecture(JSONObject json) throws JSONException {
		// getInt throws JSONException when activityID is missing or not a number; the other fields
		// have fallbacks.
		activityID = json.getInt("activityID");
		eventID = ContentHelper.text(json, "eventID", "");
		name = ContentHelper.text(json, "name", "");
		description = ContentHelper.text(json, "description", "");
		location = ContentHelper.text(json, "location", "");
		// Unlike Event, dates must be whole numbers: "1700000000" is kept, while "1700000000.5" or
		// "" becomes "0".
		dateBegin = seconds(ContentHelper.text(json, "dateBegin", "0"));
		dateEnd = seconds(ContentHelper.text(json, "dateEnd", "0"));
		// Not validated, so any text the server sends is kept as is.
		approved = ContentHelper.text(json, "approved", "0");
	}

	private static String seconds(String value) {
		try {
			// Text outside the long range also throws NumberFormatException and so becomes "0".
			Long.parseLong(value);
			return value;
		} catch (NumberFormatException e) {
			return "0";
		}
	}

	// GETTERS AND SETTERS

	public int getActivityID() {
		return activityID;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location != null ? location : "";
	}

	public void setLocation(String location) {
		this.location = location;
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

	public String getApproved() {
		return approved != null ? approved : "0";
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	// DATABASE

	public void saveToBD(Context context) {
		try {
			// Inserts or updates by activityID; a SQLException is only printed.
			ContentHelper.getDbHelper(context).getLectureDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void deleteFromBD(Context context, int activityID) {
		try {
			// Static so that an activity can be removed by id without loading it; an id with no
			// row deletes nothing.
			ContentHelper.getDbHelper(context).getLectureDao().deleteById(activityID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Loads the speakers bound to this lecture into getSpeakers(). */
	public void populateSpeakers(DatabaseHelper dh) throws SQLException {
		Dao<Speaker, Integer> speakerDao = dh.getSpeakerDao();
		List<Speaker> list = new ArrayList<Speaker>();
		// One speaker query per link; a link whose speaker row is gone is skipped, and the list is
		// only replaced after the loop completes.
		for (SpeakerLecture link : dh.getSpeakerLectureDao().queryForEq("lecture_id", activityID)) {
			Speaker speaker = speakerDao.queryForId(link.getSpeaker().getSpeakerID());
			if (speaker != null)
				list.add(speaker);
		}
		speakers = list;
	}

	public List<Speaker> getSpeakers() {
		return speakers;
	}

	// SERVER

	public void get(String tokenID, DefAPI api) {
		api.send("activity/get", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	public void get(DefAPI api) {
		api.send("activity/get", "activityID", String.valueOf(activityID));
	}

	public static void create(String tokenID, String eventID, String name, DefAPI api) {
		// Static because the activity has no id until the server creates it.
		api.send("activity/create", "tokenID", tokenID, "eventID", eventID, "name", name);
	}

	/** One request per field, each sending the field's current value. */
	public void edit(String tokenID, String[] fields, DefAPI api) throws NoSuchFieldException, IllegalAccessException {
		for (String field : fields) {
			// Each entry must be the exact name of a field declared in Lecture, such as
			// "location"; an unknown name throws after the earlier fields have already been sent.
			Object value = Lecture.class.getDeclaredField(field).get(this);
			api.send("activity/edit", "tokenID", tokenID, "activityID", String.valueOf(activityID), "key", field,
					"value", value != null ? value.toString() : "");
		}
	}

	public void remove(String tokenID, DefAPI api) {
		api.send("activity/remove", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	/** One request per id. */
	public static void remove(String tokenID, String[] activityIDs, DefAPI api) {
		// The ids are sent as given, without any check that they are numeric.
		for (String activityID : activityIDs)
			api.send("activity/remove", "tokenID", tokenID, "activityID", activityID);
	}

	/** Enrols the user in (stars) this activity. */
	public void bind(String tokenID, DefAPI api) {
		api.send("activity/enroll", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	public void dismiss(String tokenID, DefAPI api) {
		api.send("activity/dismiss", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	public void findSpeakers(String tokenID, DefAPI api) {
		api.send("activity/speakers", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	/** The user's rating (1 to 5) of this activity. */
	public void feedback(String tokenID, String rate, DefAPI api) {
		api.send("activity/feedback", "tokenID", tokenID, "activityID", String.valueOf(activityID), "rating", rate);
	}

	/** Staff: a message to the attendees of an activity; it shows in their flow. */
	public static void sendMessage(String tokenID, int activityID, String message, DefAPI api) {
		api.send("activity/sendMessage", "tokenID", tokenID, "activityID", String.valueOf(activityID), "message", message);
	}

	/** The comments on this activity, oldest first. */
	public void getComments(String tokenID, DefAPI api) {
		api.send("activity/comments", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	public void comment(String tokenID, String text, DefAPI api) {
		api.send("activity/comment", "tokenID", tokenID, "activityID", String.valueOf(activityID), "text", text);
	}

	/** Staff: the people enrolled in this activity, each with "present" "1"/"0". */
	public void getPresence(String tokenID, DefAPI api) {
		api.send("activity/people", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	/** Staff: marks a person present (or not) at this activity. */
	public void setPresence(String tokenID, int personID, boolean present, DefAPI api) {
		// The flag is sent as "1" for present and "0" otherwise.
		api.send("activity/presence", "tokenID", tokenID, "activityID", String.valueOf(activityID),
				"personID", String.valueOf(personID), "present", present ? "1" : "0");
	}
}
