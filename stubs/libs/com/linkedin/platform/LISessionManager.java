/*
 * Stand-in for LinkedIn's member sign-in (the LinkedIn mobile SDK and its OAuth service), which can't
 * be had here. It vouches for the LinkedIn account whose email the user names: the member id is derived
 * from the email, and the access token carries id and email so the API stand-in can read them, as
 * LinkedIn's server would confirm them. A name that is no email gets no member.
 */
package com.linkedin.platform;

import java.util.Locale;

public class LISessionManager {

	public static class Member {
		public final String id;
		public final String accessToken;

		Member(String id, String accessToken) {
			this.id = id;
			this.accessToken = accessToken;
		}
	}

	/**
	 * @return the member for that email, or null when it is no email address.
	 */
	public static Member authorize(String email) {
		if (email == null || !email.trim().matches("[^@\\s:]+@[^@\\s:]+\\.[^@\\s:]+")) return null;
		String mail = email.trim().toLowerCase(Locale.US);
		String id = String.format(Locale.US, "li%08x", mail.hashCode());
		return new Member(id, id + ":" + mail);
	}
}
