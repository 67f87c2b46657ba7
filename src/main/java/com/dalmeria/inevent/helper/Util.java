package com.dalmeria.inevent.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * View helpers. A new fade on a view cancels the one running on it, so the last call wins.
 */
public class Util {

	public static void fadeIn(View view, int duration) {
		view.animate().cancel();
		if (view.getVisibility() != View.VISIBLE) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		}
		view.animate().alpha(1f).setDuration(duration).setListener(null);
	}

	public static void fadeOut(final View view, int duration) {
		view.animate().cancel();
		view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					view.setVisibility(View.GONE);
					view.setAlpha(1f);
				}
			}
		});
	}
}
