package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.view.Picture;

/**
 * A round placeholder picture holding a name's initials: the first letters of its first and last words.
 */
public class InitialsDrawer {

	public static Bitmap draw(Context context, String name) {
		String initials = "";
		if (name != null) {
			String[] words = name.trim().split("\\s+");
			if (words[0].length() > 0) {
				initials = words[0].substring(0, 1);
				if (words.length > 1)
					initials += words[words.length - 1].substring(0, 1);
			}
		}
		return Picture.drawTextToBitmap(context, initials.toUpperCase(), true);
	}
}
