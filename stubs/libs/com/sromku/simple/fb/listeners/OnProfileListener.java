package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/**
 * Stand-in for the Simple Facebook library (com.sromku.simple.fb) on the Facebook SDK, which can't be had
 * here: receives the signed-in account's profile.
 */
public abstract class OnProfileListener {

	public abstract void onComplete(Profile profile);
}
