package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The app's TextView. Text is kept as given (plain strings stay plain strings).
 */
public class NewTextView extends TextView {

	public NewTextView(Context context) {
		super(context);
	}

	public NewTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param font the font variant; this build has only the system font, so it is not used.
	 * @param textSize the text size in sp.
	 */
	public NewTextView(Context context, int font, int textSize) {
		super(context);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}
}
