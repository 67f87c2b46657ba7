package com.sromku.simple.fb.entities;

/**
 * Stand-in for the Simple Facebook library (com.sromku.simple.fb) on the Facebook SDK, which can't be had
 * here: a Facebook profile, of which the app reads the id.
 */
public class Profile {

	private final String id;

	public Profile(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
