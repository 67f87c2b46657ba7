package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull-to-refresh that watches a given list or scroll view, which may sit deeper than its direct
 * child: the pull starts only when that view is at its top.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

	private View scrollView;

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollView(View scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public boolean canChildScrollUp() {
		if (scrollView != null)
			return ViewCompat.canScrollVertically(scrollView, -1);
		return super.canChildScrollUp();
	}
}
