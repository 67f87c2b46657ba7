package com.dalmeria.inevent.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.content.Lecture;

import java.util.Date;
import java.util.List;

/**
 * Sets, off the main thread, a feedback alarm at the end of each lecture that has not ended yet.
 * Each lecture has its own alarm (request code: its activity id), so later lectures do not replace it.
 */
public class SetAlarmsForFeedback extends AsyncTask<String, Void, Void> {

	private final Context context;
	private final List<Lecture> lectures;

	public SetAlarmsForFeedback(Context context, List<Lecture> lectures) {
		this.context = context.getApplicationContext();
		this.lectures = lectures;
	}

	@Override
	protected Void doInBackground(String... params) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long now = new Date().getTime();
		for (Lecture lecture : lectures) {
			long end = Long.parseLong(lecture.getDateEnd()) * 1000;
			if (end > now) {
				Intent alarmIntent = new Intent(context, InEventAlarmReceiver.class);
				alarmIntent.putExtra("activityID", lecture.getActivityID());
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, lecture.getActivityID(), alarmIntent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, end, pendingIntent);
			}
		}
		return null;
	}
}
