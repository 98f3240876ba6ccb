package com.weibo.net;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Sina Weibo SDK entry point (share and sign-in service), no network. The account
 * signed in on this device is UID; authorize grants it at once: it keeps a fresh access token (read
 * back with getAccessToken, null while not bound; setAccessToken(null) unbinds) and reports "uid"
 * and "access_token" to the listener's onComplete on the main thread, as the sign-in dialog would.
 */
public class Weibo {
	public static final String UID = "1000001";
	private static Weibo instance = null;
	private String accessToken = null;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void authorize(Activity activity, final WeiboDialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		final Bundle values = new Bundle();
		values.putString("uid", UID);
		values.putString("access_token", accessToken);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
