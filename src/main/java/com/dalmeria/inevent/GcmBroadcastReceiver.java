package com.dalmeria.inevent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM pushes (com.google.android.c2dm.intent.RECEIVE) and hands the received intent
 * itself on to GcmIntentService, which reads its message type and payload.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
		context.startService(intent);
		// GCM delivers its pushes as ordered broadcasts; only those carry a result.
		if (isOrderedBroadcast())
			setResultCode(Activity.RESULT_OK);
	}
}
