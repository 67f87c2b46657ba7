package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row: the person is in the event (columns person_id and event_id).
 */
@DatabaseTable
public class PersonEvent {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(foreign = true, index = true)
	private Person person;
	@DatabaseField(foreign = true, index = true)
	private Event event;

	PersonEvent() {
	}

	PersonEvent(Person person, Event event) {
		this.person = person;
		this.event = event;
	}
}
