package com.sromku.simple.fb;

/**
 * Stand-in for the Simple Facebook library (com.sromku.simple.fb) on the Facebook SDK, which can't be had
 * here: the permissions a login asks for.
 */
public enum Permission {

	EMAIL;

	public enum Type { READ, PUBLISH }
}
