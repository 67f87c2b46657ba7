package com.dalmeria.inevent.network;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the InEvent server: each request is a POST of form fields to {@code <server><namespace>/<method>},
 * sent off the main thread; its answer comes back once, on the main thread, through the delegate.
 * One instance may carry several requests at once.
 */
public class DefAPI {

	/** Where the server is: set from the string resource api_url when the application starts. */
	public static String server = "http://127.0.0.1:8080/";

	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Delegate delegate;

	public DefAPI(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sends a request.
	 *
	 * @param route namespace and method, as "person/signIn".
	 * @param fields names and values, one after the other; a null value is left out.
	 */
	public void send(final String route, final String... fields) {
		final String url = server + route;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				JSONObject result = null;
				try {
					StringBuilder body = new StringBuilder();
					for (int i = 0; i + 1 < fields.length; i += 2) {
						if (fields[i + 1] == null) continue;
						if (body.length() > 0) body.append('&');
						body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
								.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();

					int status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
						in.close();
					}
					connection.disconnect();

					response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
					try {
						result = new JSONObject(bytes.toString("UTF-8"));
					} catch (Exception e) {
						result = new JSONObject();
					}
				} catch (Exception e) {
					response = null;
				}
				deliver(response != null, response, result, route);
			}
		});
	}

	private void deliver(final boolean hasInternet, final HttpResponse response, final JSONObject result, final String route) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				delegate.requestResults(hasInternet, response, result, route);
			}
		});
	}
}
