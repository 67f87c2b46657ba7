package com.astuetz;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.dalmeria.view.SlidingTabLayout;

/**
 * Stand-in for the PagerSlidingTabStrip library (com.astuetz), which no registry serves: a tab strip over a
 * ViewPager, titles from the pager adapter, a line under the tab of the current page. Built on the app's
 * SlidingTabLayout, so one strip in a layout may be used as either class.
 */
public class PagerSlidingTabStrip extends SlidingTabLayout {

	public PagerSlidingTabStrip(Context context) {
		super(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndicatorColor(int color) {
		setSelectedIndicatorColors(color);
	}

	public void setIndicatorHeight(int height) {
		indicatorHeight = height;
		invalidate();
	}

	public void setViewPager(ViewPager pager) {
		setViewPager(pager, getContext());
	}
}
