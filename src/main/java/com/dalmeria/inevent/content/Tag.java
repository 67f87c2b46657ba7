/*
 * Tag row stored by ORMLite under a string key built from the event and tag ids, so one tag id
 * used by two events makes two rows. saveToBD inserts the row or replaces it by that key.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * An interest tag of an event. The same tag id is stored once per event: the key is "eventID.tagID".
 */
@DatabaseTable
public class Tag {

	@DatabaseField(id = true)
	private String key;
	@DatabaseField
	private int tagID;
	@DatabaseField
	private int eventID;
	@DatabaseField
	private String name = "";
	@DatabaseField
	private String color = "#000000";

	Tag() {
	}

	public Tag(int tagID, int eventID, String name, String color) {
		// Example: tag 3 of event 15 gets the key "15.3".
		this.key = eventID + "." + tagID;
		this.tagID = tagID;
		this.eventID = eventID;
		this.name = name;
		this.color = color;
	}

	String getKey() {
		return key;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public String getColor() {
		// Unlike getName, this does not turn null into "".
		return color;
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getTagDao().createOrUpdate(this);
		} catch (SQLException e) {
			// A database error is printed and swallowed.
			e.printStackTrace();
		}
	}
}
