package com.dalmeria.inevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the feedback alarms and starts InEventAlarmIntent with their ids ("eventID" or
 * "activityID"; -1 when absent).
 */
public class InEventAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, InEventAlarmIntent.class);
		service.putExtra("eventID", intent.getIntExtra("eventID", -1));
		service.putExtra("activityID", intent.getIntExtra("activityID", -1));
		context.startService(service);
	}
}
