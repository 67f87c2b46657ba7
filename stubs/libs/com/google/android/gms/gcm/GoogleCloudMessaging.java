package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (Google Play services), which can't be had here: pushes arrive as
 * plain intents to the app's GCM receiver. The message type is read from the intent as the real client
 * does; registering makes up one registration id for this install and keeps it.
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences preferences = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String registrationID = preferences.getString("registrationID", null);
		if (registrationID == null) {
			registrationID = UUID.randomUUID().toString();
			preferences.edit().putString("registrationID", registrationID).apply();
		}
		return registrationID;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
