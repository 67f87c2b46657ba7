package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A conversation row of the chat list: the other person, the last message and the event. Its id is made
 * from the event and the person, so each conversation has one row.
 */
@DatabaseTable
public class PersonChat {

	@DatabaseField(id = true)
	private int id;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Person person;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Chat chat;
	@DatabaseField(foreign = true, index = true)
	private Event event;
	@DatabaseField
	private long date;

	PersonChat() {
	}

	public PersonChat(Person lead, Chat chat, Event event) {
		this.id = event.getEventID() * 100000 + lead.getMemberID();
		this.person = lead;
		this.chat = chat;
		this.event = event;
		this.date = chat.getDate();
	}

	public Person getPerson() {
		return person;
	}

	public Chat getLastChat() {
		return chat;
	}
}
