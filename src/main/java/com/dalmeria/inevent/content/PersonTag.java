/*
 * Joins one person to one tag as a single ORMLite row. The tag is loaded with the row through
 * foreignAutoRefresh, so getTag returns it filled in, while the person is held by its id only.
 */
package com.dalmeria.inevent.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link row: the person has the tag.
 */
@DatabaseTable
public class PersonTag {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(foreign = true, index = true)
	private Person person;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Tag tag;

	PersonTag() {
	}

	PersonTag(Person person, Tag tag) {
		this.person = person;
		this.tag = tag;
	}

	Tag getTag() {
		return tag;
	}
}
