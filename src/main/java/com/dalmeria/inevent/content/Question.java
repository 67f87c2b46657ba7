/*
 * Holds one question read from a server JSON object, and sends the question requests for an
 * activity through the DefAPI it is given. The static methods need no Question object; approve
 * needs one for its id. None of these methods returns or parses a reply.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question asked at an activity; staff approve it (approved "1").
 */
public class Question {

	private int questionID;
	private String memberName = "";
	private String text = "";
	private String approved = "0";

	public Question(JSONObject json) throws JSONException {
		// getInt throws JSONException when questionID is missing, so the whole question fails; the
		// text fields are read with the defaults given here.
		questionID = json.getInt("questionID");
		memberName = ContentHelper.text(json, "memberName", "");
		text = ContentHelper.text(json, "text", "");
		approved = ContentHelper.text(json, "approved", "0");
	}

	public int getQuestionID() {
		return questionID;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getText() {
		return text;
	}

	public String getApproved() {
		return approved;
	}

	/**
	 * Changes only this object; approve() is the call that tells the server.
	 */
	public void setApproved(String approved) {
		this.approved = approved;
	}

	/** The questions of an activity: all for staff, else the approved ones and the user's own. */
	public static void find(String tokenID, int activityID, DefAPI api) {
		api.send("question/find", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	public static void ask(String tokenID, int activityID, String text, DefAPI api) {
		api.send("question/ask", "tokenID", tokenID, "activityID", String.valueOf(activityID), "text", text);
	}

	public void approve(String tokenID, DefAPI api) {
		api.send("question/approve", "tokenID", tokenID, "questionID", String.valueOf(questionID));
	}
}
