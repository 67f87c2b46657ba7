package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Receives the answers of the requests that a {@link DefAPI} sends, on the main thread.
 */
public interface Delegate {

	/**
	 * @param hasInternet false when the request could not be made; response and result are then null.
	 * @param response the server's answer (its status line tells how the request went).
	 * @param result the parsed body, an empty object when the body is no JSON.
	 * @param route the route that was called.
	 */
	public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String route);

	public void bitmapDelegate(Bitmap bitmap, int position, int id);

	public DefAPI getAPI();

	public Context getContext();
}
