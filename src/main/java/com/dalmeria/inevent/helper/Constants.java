package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

/**
 * Flags and ids for one app build, read at compile time. The request codes FOR_REFRESH to
 * FOR_LINKEDIN_LINKAGE and their results FOR_REFRESH_OK to FOR_LINKEDIN_LINKAGE_OK carry the same
 * values as in Codes (1 to 5 and 100 to 105). Either class can serve one flow only while the two
 * stay equal. MESSAGE_EVENT, MESSAGE_ACTIVITY and MESSAGE_PERSON share their values with
 * FRAGMENT_EVENT_INFO, FRAGMENT_NOTIFICATIONS and FRAGMENT_SCHEDULE. So a bare int can only be
 * read in the context of its own group. ENROLLMENT_* runs from -1 to 1.
 */
public class Constants {

	// ATTRIBUTES

		/**
		 * If your App is only for one Event
		 */
		public static final int EVENT_ID 		    = -1,
		/**
		 * The id for your Company
		 */
								COMPANY_ID 		    = 25,
								API_LIMIT		    = 25,
								IS_STAFF			= 6;

		/**
		 * Set this to easily export your app and make future updates
		 */
		public static final boolean
								EXPORT_WHITELABEL 		 = true,
		/**
		 * Knock, knock... is light or dark?
		 */
								LIGHT  					 = true,
		/**
		 * If your App will have Facebook Authentication
		 */
								HAS_FACEBOOK 			 = true,
		/**
		 * If your App will have LinkedIn Authentication
		 */
								HAS_LINKEDIN 			 = true,
		/**
		 * If set true, the Search tool will appear in Marketplace's menu.
		 */
								HAS_MARKETPLACE_SEARCHTOOL 	 = false,
		/**
		 * Activates the Enroll Information Feature
		 */
								HAS_ENROLL_INFORMATION 	 = true,
		/**
		 * If Events should be shared before the day they occur.
		 */
								SHARE_BEFORE_EVENT 		 = true,
		/**
		 * Determines if your background will be your logo or not
		 */
								LOGO_AS_BACKGROUND 		 = true,
		/**
		 * Module switches.
		 */
								MODULES_ATTENDEE_SCHEDULE 		    = true,
								MODULES_ATTENDEE_SCHEDULE_COMMENTS  = true,
								MODULES_ATTENDEE_SCHEDULE_QUESTION  = true,
								MODULES_ATTENDEE_SCHEDULE_PRESENCE  = true,
								MODULES_ATTENDEE_SCHEDULE_FEEDBACK 	= true,
								MODULES_ATTENDEE_SCHEDULE_MATERIAL 	= false,
								MODULES_ATTENDEE_SCHEDULE_QUIZZES	= true,
								MODULES_SPEAKERS 			 		= true,
								MODULES_ATTENDEE_PEOPLE 	 		= true,
								MODULES_ATTENDEE_NOTIFICATIONS  	= true,
								MODULES_MARKETPLACE 				= false;

	// CONSTANTS

		/**
		 * The Database Name
		 */
		public static final String DATABASE_NAME 			 = "day1.db",
								   /**
								    * Package name of the App.
								    */
								   PACKAGE_NAME				 = "us.inevent.apps.day1";
		/**
		 * This value should not change if you don't know what you're doing.
		 */
		public static final int    DATABASE_CONFIG 			 = R.raw.orm_config,
		/**
		 * Your App and this class' identification in Messages flow.
		 */
								   MESSAGE_ACTIVITY 	 	 = 1,
		/**
		 * Event identification in Messages flow..
		 */
								   MESSAGE_EVENT 		 	 = 0,
		/**
		 * People's identification in Messages flow.
		 */
								   MESSAGE_PERSON 		 	 = 2,
		/**
		 * Validation for your Enrollment.
		 */
								   ENROLLMENT_APPROVED		 = 1,
		/**
		 * Validation for your Enrollment.
		 */
								   ENROLLMENT_NOT_APPROVED	 = 0,
		/**
		 * Validation for your Enrollment.
		 */
								   ENROLLMENT_NOT_ENROLLED	 = -1,
		/**
		 * Codes to know which Activity is asking what
		 */
								   FOR_REFRESH 	  			 = 1,
								   FOR_SELECTION_LECTURE 	 = 2,
								   FOR_SELECTION_PEOPLE  	 = 3,
								   FOR_SEND_MESSAGE	  	 	 = 4,
								   FOR_LINKEDIN_LINKAGE  	 = 5,
		/**
		 * Code to populate tranfering fragment number between to Activities.
		 */
								   FRAGMENT_EVENT_INFO 		 = 0,
								   FRAGMENT_NOTIFICATIONS	 = 1,
								   FRAGMENT_SCHEDULE 		 = 2,
								   FRAGMENT_PEOPLE 			 = 3,
								   FRAGMENT_SPEAKERS 		 = 4,
								   FRAGMENT_SETTINGS 		 = 5,
								   FRAGMENT_NEWS 			 = 6;

		/**
		 * Codes to _return_ to different Activities, and know what has to be done.
		 */
		public static final int    FOR_REFRESH_OK 		 	 = 100,
								   FOR_SELECTION_LECTURE_OK  = 101,
								   FOR_SELECTION_PEOPLE_OK   = 102,
								   FOR_SEND_MESSAGE_OK	  	 = 103,
								   FOR_LINKEDIN_LINKAGE_OK  = 105;

}
