package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of search results of the People screen; its adapter supplies the rows, headers included.
 */
public class HeaderListView extends ListView {

	public HeaderListView(Context context) {
		super(context);
	}

	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
