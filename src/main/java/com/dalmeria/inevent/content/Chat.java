package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * One chat message between two people of an event. The id is the server's chatID.
 */
@DatabaseTable
public class Chat {

	@DatabaseField(id = true)
	private int chatID;
	@DatabaseField
	private int senderID;
	@DatabaseField
	private int receiverID;
	@DatabaseField
	private String message = "";
	@DatabaseField
	private long date;
	@DatabaseField
	private boolean viewed;

	Chat() {
	}

	public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed) {
		this.chatID = chatID;
		this.senderID = sender.getMemberID();
		this.receiverID = receiver.getMemberID();
		this.message = message;
		this.date = date;
		this.viewed = viewed;
	}

	public int getSenderID() {
		return senderID;
	}

	public String getMessage() {
		return message != null ? message : "";
	}

	public long getDate() {
		return date;
	}

	public boolean isViewed() {
		return viewed;
	}

	/** Marks the message viewed (or not) and tells the server. */
	public void setViewed(boolean viewed, String tokenID, Event event, Context context) {
		this.viewed = viewed;
		new Person.Quiet(null, 0, "chat/setViewed", "tokenID", tokenID, "eventID", String.valueOf(event.getEventID()),
				"chatID", String.valueOf(chatID), "viewed", viewed ? "1" : "0");
	}

	public void saveToBD(Context context) {
		try {
			ContentHelper.getDbHelper(context).getChatDao().createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** The user's conversations in the event, each with its last message. */
	public static void find(Person user, Event event, DefAPI api) {
		api.send("chat/list", "tokenID", user.getTokenID(), "eventID", String.valueOf(event.getEventID()));
	}

	/** The messages between the user and one person in the event, oldest first. */
	public static void history(Person user, Event event, int personID, DefAPI api) {
		api.send("chat/history", "tokenID", user.getTokenID(), "eventID", String.valueOf(event.getEventID()),
				"personID", String.valueOf(personID));
	}

	/** Sends a message to one person; the answer holds the stored chat. */
	public static void send(Person user, Event event, int personID, String message, DefAPI api) {
		api.send("chat/send", "tokenID", user.getTokenID(), "eventID", String.valueOf(event.getEventID()),
				"personID", String.valueOf(personID), "message", message);
	}
}
