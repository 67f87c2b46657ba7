/*
 * Answers feature queries from compile-time constants, so every answer is fixed for a build and
 * can't change while the app runs. The search bar is always on, and sharing only on the event day
 * is the inverse of the share-before-event flag.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.helper.Constants;

/**
 * The company's feature switches, read from this build's Constants.
 */
public class CompanyTool {

	public boolean isFeedback() {
		return Constants.MODULES_ATTENDEE_SCHEDULE_FEEDBACK;
	}

	public boolean isPresence() {
		return Constants.MODULES_ATTENDEE_SCHEDULE_PRESENCE;
	}

	public boolean isComment() {
		return Constants.MODULES_ATTENDEE_SCHEDULE_COMMENTS;
	}

	public boolean isQuestion() {
		return Constants.MODULES_ATTENDEE_SCHEDULE_QUESTION;
	}

	public boolean isQuiz() {
		return Constants.MODULES_ATTENDEE_SCHEDULE_QUIZZES;
	}

	public boolean isShareOnlyEventDay() {
		// Negated: allowing shares before the event means they are not limited to the event day.
		return !Constants.SHARE_BEFORE_EVENT;
	}

	public boolean isSearchBar() {
		// Not tied to any constant; always enabled.
		return true;
	}

	public boolean isFacebookLogin() {
		return Constants.HAS_FACEBOOK;
	}

	public boolean isLinkedInLogin() {
		return Constants.HAS_LINKEDIN;
	}
}
