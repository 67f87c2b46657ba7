/*
 * Speaker is both parsed from server JSON and stored as an ORMLite row keyed by the server's
 * speakerID. bindLecture and bindEvent add a link row (SpeakerLecture or SpeakerEvent) only when
 * no row for the same pair exists yet. find and findLectures only send requests through the DefAPI
 * they are given. The getters return "" for null columns, so callers can compare strings without a
 * null check.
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

/**
 * A speaker of an event and its activities. facebook, linkedIn and twitter are ids or handles, "" for none.
 */
@DatabaseTable
public class Speaker {

	/**
	 * The primary key is the server's id, not a generated one.
	 */
	@DatabaseField(id = true)
	private int speakerID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String headline = "";
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String image = "";
	@DatabaseField
	private String facebook = "";
	@DatabaseField
	private String linkedIn = "";
	@DatabaseField
	private String twitter = "";

	/**
	 * No-argument constructor for ORMLite, which fills the fields when it reads a row.
	 */
	Speaker() {
	}

	public Speaker(JSONObject json) throws JSONException {
		speakerID = json.getInt("speakerID");
		name = ContentHelper.text(json, "name", "");
		headline = ContentHelper.text(json, "headline", "");
		description = ContentHelper.text(json, "description", "");
		image = ContentHelper.text(json, "image", "");
		facebook = ContentHelper.text(json, "facebook", "");
		linkedIn = ContentHelper.text(json, "linkedIn", "");
		twitter = ContentHelper.text(json, "twitter", "");
	}

	public int getSpeakerID() {
		return speakerID;
	}

	public String getName() {
		// A row read from the database can carry null here even though the field starts as "", so
		// each getter turns null into "".
		return name != null ? name : "";
	}

	public String getHeadline() {
		return headline != null ? headline : "";
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public String getImage() {
		return image != null ? image : "";
	}

	public String getFacebook() {
		return facebook != null ? facebook : "";
	}

	public String getLinkedIn() {
		return linkedIn != null ? linkedIn : "";
	}

	public String getTwitter() {
		return twitter != null ? twitter : "";
	}

	/** Links this speaker to the lecture, once. */
	public void bindLecture(Lecture lecture, Context context) {
		try {
			Dao<SpeakerLecture, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerLectureDao();
			// The count and the create run under one lock on the class, so two threads binding the
			// same pair in this process cannot both see zero and insert twice.
			synchronized (SpeakerLecture.class) {
				// The lecture is matched by its activity id. Example: speaker 7 is already linked
				// to lecture 12, so countOf() is 1 and nothing is created.
				if (dao.queryBuilder().where().eq("speaker_id", speakerID).and().eq("lecture_id", lecture.getActivityID()).countOf() == 0)
					dao.create(new SpeakerLecture(this, lecture));
			}
		} catch (SQLException e) {
			// A database error is printed and swallowed; the caller is not told that the link was
			// not made.
			e.printStackTrace();
		}
	}

	/** Links this speaker to the event, once. */
	public void bindEvent(Event event, Context context) {
		try {
			Dao<SpeakerEvent, Integer> dao = ContentHelper.getDbHelper(context).getSpeakerEventDao();
			synchronized (SpeakerEvent.class) {
				if (dao.queryBuilder().where().eq("speaker_id", speakerID).and().eq("event_id", event.getEventID()).countOf() == 0)
					dao.create(new SpeakerEvent(this, event));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * eventID is passed as a string here, unlike the int ids of the other requests.
	 */
	public static void find(String tokenID, String eventID, DefAPI api) {
		api.send("event/speakers", "tokenID", tokenID, "eventID", eventID);
	}

	/** The activities this speaker speaks at. */
	public void findLectures(String tokenID, DefAPI api) {
		api.send("speaker/activities", "tokenID", tokenID, "speakerID", String.valueOf(speakerID));
	}
}
