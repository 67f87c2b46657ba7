package com.dalmeria.inevent.helper;

import android.view.View;

/**
 * Shows either the "no content" view or the "no network" view of a screen, or neither.
 */
public class UnavailableContent {

	public enum Type { NO_CONTENT, NO_NETWORK }

	private final View layoutEmpty, layoutNoNetwork;

	public UnavailableContent(View layoutEmpty, View layoutNoNetwork) {
		this.layoutEmpty = layoutEmpty;
		this.layoutNoNetwork = layoutNoNetwork;
	}

	public void show(Type type) {
		setVisible(layoutEmpty, type == Type.NO_CONTENT);
		setVisible(layoutNoNetwork, type == Type.NO_NETWORK);
	}

	public void dismiss() {
		setVisible(layoutEmpty, false);
		setVisible(layoutNoNetwork, false);
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null)
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
