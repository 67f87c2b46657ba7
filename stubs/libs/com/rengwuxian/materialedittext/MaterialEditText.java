package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the MaterialEditText library (com.rengwuxian.materialedittext), which no registry serves:
 * a plain EditText.
 */
public class MaterialEditText extends EditText {

	public MaterialEditText(Context context) {
		super(context);
	}

	public MaterialEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
