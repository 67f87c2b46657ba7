package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps records of screens shown, actions taken and passive events (pushes, ads) until dispatch() sends
 * them to the server in one request. May be used from any thread.
 */
public class Tracking {

	private static Tracking instance;

	private final Context context;
	private final List<Data> records = new ArrayList<Data>();

	public static class Data {

		public final int eventID;
		public final String name;
		public final int referenceID;
		public final long timestamp;

		public Data(int eventID, String name, int referenceID, long timestamp) {
			this.eventID = eventID;
			this.name = name;
			this.referenceID = referenceID;
			this.timestamp = timestamp;
		}
	}

	private Tracking(Context context) {
		this.context = context;
	}

	public static synchronized Tracking getInstance(Context context) {
		if (instance == null)
			instance = new Tracking(context.getApplicationContext());
		return instance;
	}

	public synchronized void track(Data data) {
		records.add(data);
	}

	/** Sends the kept records without waiting; records that could not reach the server are kept for the next time. */
	public void dispatch() {
		List<Data> sending;
		synchronized (this) {
			if (records.isEmpty()) return;
			sending = new ArrayList<Data>(records);
			records.clear();
		}
		new Dispatch(sending);
	}

	private class Dispatch implements Delegate {

		private final List<Data> sending;
		private DefAPI api = new DefAPI(this);

		public Dispatch(List<Data> sending) {
			this.sending = sending;
			JSONArray array = new JSONArray();
			try {
				for (Data data : sending)
					array.put(new JSONObject().put("eventID", data.eventID).put("name", data.name)
							.put("id", data.referenceID).put("time", data.timestamp));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			api.send("tracking/dispatch", "records", array.toString());
		}

		@Override
		public void requestResults(boolean hasInternet, HttpResponse response, JSONObject result, String route) {
			// Unsent for want of a connection: kept for the next dispatch. Any answer means the server had them.
			if (!hasInternet)
				keep();
		}

		private void keep() {
			synchronized (Tracking.this) {
				records.addAll(0, sending);
			}
		}

		@Override
		public void bitmapDelegate(Bitmap bitmap, int position, int id) {
		}

		@Override
		public DefAPI getAPI() {
			return api;
		}

		@Override
		public Context getContext() {
			return context;
		}
	}
}
