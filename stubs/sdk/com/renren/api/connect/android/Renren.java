package com.renren.api.connect.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renren.api.connect.android.view.RenrenAuthListener;

import java.util.UUID;

/**
 * Stand-in for the Renren Connect SDK (share and sign-in service), built with the app, no network.
 * authorize grants the device's Renren account at once and reports "access_token" to the
 * listener's onComplete on the main thread, as the sign-in dialog would. It keeps no session of
 * its own, so logging out has nothing to clear.
 */
public class Renren {

	public Renren(String apiKey, String secret, String appId, Context context) {
	}

	public void authorize(Activity activity, String[] permissions, final RenrenAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void logout(Context context) {
	}
}
