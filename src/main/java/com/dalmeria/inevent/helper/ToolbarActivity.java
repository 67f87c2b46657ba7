/*
 * Wraps whatever layout a subclass sets in a vertical LinearLayout with a Toolbar on top. It then
 * makes that Toolbar the support action bar and builds an UnavailableContent from the empty and
 * no-network views it finds. The lookups run after the content is in place, so they see the
 * subclass layout, and each call to setContentView repeats all of this.
 */
package com.dalmeria.inevent.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.sromku.simple.fb.SimpleFacebook;

/**
 * Base of every screen: the content is laid out under a Toolbar that serves as the support action bar.
 * The empty and no-network views are looked up in the content (R.id.layoutEmpty, R.id.textEmptyText,
 * R.id.layoutNoNetwork); subclasses may assign them again.
 */
public class ToolbarActivity extends ActionBarActivity {

	public Fragment currentFragment = null;
	public SimpleFacebook mSimpleFacebook = null;
	public UnavailableContent unavailableContentHandler = null;

	protected View layoutEmpty = null;
	protected TextView textEmptyText = null;
	protected View layoutNoNetwork = null;

	private Toolbar toolbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null parent drops the layout root's own layout params; the wrapper
		// below supplies new ones.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// The dark overlay gives a light title and icons on the primary-colored bar, while popups
		// use the light overlay.
		toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
		toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
		toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
		root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 lets the content take all the height left under the toolbar.
		root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		super.setContentView(root);
		setSupportActionBar(toolbar);

		// Any of these lookups is null when the layout lacks that id; UnavailableContent and
		// setEmptyText both check for null.
		layoutEmpty = findViewById(R.id.layoutEmpty);
		textEmptyText = (TextView) findViewById(R.id.textEmptyText);
		layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
		unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public void setEmptyText(String text) {
		if (textEmptyText != null)
			textEmptyText.setText(text);
	}
}
