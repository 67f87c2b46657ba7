package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row: the speaker speaks at the event (columns speaker_id and event_id).
 */
@DatabaseTable
public class SpeakerEvent {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(foreign = true)
	private Speaker speaker;
	@DatabaseField(foreign = true, index = true)
	private Event event;

	SpeakerEvent() {
	}

	SpeakerEvent(Speaker speaker, Event event) {
		this.speaker = speaker;
		this.event = event;
	}

	Speaker getSpeaker() {
		return speaker;
	}
}
