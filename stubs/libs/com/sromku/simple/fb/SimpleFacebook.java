package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

/**
 * Stand-in for the Simple Facebook library (com.sromku.simple.fb) on the Facebook SDK, which can't be had
 * here. Facebook's sign-in is played by one local stand-in account: login always succeeds with it, its
 * profile id is ACCOUNT_ID and its access token is ACCOUNT_ID + ":" + ACCOUNT_EMAIL (from which the API
 * stand-in reads the account, as Facebook's server would vouch for it). Answers come on the main thread,
 * after the call returns, as the real login's do.
 */
public class SimpleFacebook {

	public static final String ACCOUNT_ID = "fb10000001";
	public static final String ACCOUNT_EMAIL = "facebook.user@example.com";

	private static SimpleFacebook instance;
	private static SimpleFacebookConfiguration configuration;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Session session = new Session();

	/** Stands in for the Facebook SDK's session: holds the access token of the signed-in account. */
	public static class Session {

		private String accessToken = null;

		public String getAccessToken() {
			return accessToken;
		}

		public void closeAndClearTokenInformation() {
			accessToken = null;
		}
	}

	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		SimpleFacebook.configuration = configuration;
	}

	public static synchronized SimpleFacebook getInstance(Activity activity) {
		if (instance == null)
			instance = new SimpleFacebook();
		return instance;
	}

	public void login(final OnLoginListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				session.accessToken = ACCOUNT_ID + ":" + ACCOUNT_EMAIL;
				listener.onLogin();
			}
		});
	}

	public Session getSession() {
		return session;
	}

	public void getProfile(final OnProfileListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new Profile(ACCOUNT_ID));
			}
		});
	}

	/** The stand-in login opens no screen, so no result is its own. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
