package com.dalmeria.inevent.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts of string resources. The context may be a finished activity or null.
 */
public class ToastHelper {

	public static void make(int stringResId, Context context) {
		if (context == null) return;
		Toast.makeText(context.getApplicationContext(), stringResId, Toast.LENGTH_SHORT).show();
	}
}
