package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Stand-in for the listener of the ActionBar-PullToRefresh library (uk.co.senab), which no registry serves:
 * called when a pull to refresh starts on the given view.
 */
public interface OnRefreshListener {

	void onRefreshStarted(View view);
}
