package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row: the speaker speaks at the lecture (columns speaker_id and lecture_id).
 */
@DatabaseTable
public class SpeakerLecture {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(foreign = true)
	private Speaker speaker;
	@DatabaseField(foreign = true, index = true)
	private Lecture lecture;

	SpeakerLecture() {
	}

	SpeakerLecture(Speaker speaker, Lecture lecture) {
		this.speaker = speaker;
		this.lecture = lecture;
	}

	Speaker getSpeaker() {
		return speaker;
	}
}
