package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;

/**
 * The quizzes of an activity: a question with options, answered once per person. The screens read
 * the answers' JSON (quizID, activityID, text, answered, options [{optionID, text}]).
 */
public class Quiz {

	/** The quizzes of an activity. */
	public static void find(String tokenID, int activityID, DefAPI api) {
		api.send("quiz/find", "tokenID", tokenID, "activityID", String.valueOf(activityID));
	}

	/** One quiz with its options. */
	public static void get(String tokenID, int quizID, DefAPI api) {
		api.send("quiz/get", "tokenID", tokenID, "quizID", String.valueOf(quizID));
	}

	public static void answer(String tokenID, int quizID, int optionID, DefAPI api) {
		api.send("quiz/answer", "tokenID", tokenID, "quizID", String.valueOf(quizID), "optionID", String.valueOf(optionID));
	}
}
