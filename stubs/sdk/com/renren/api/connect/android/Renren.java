package com.renren.api.connect.android;

import android.content.Context;

/**
 * Stand-in for the Renren Connect SDK (share and sign-in service), built with the app, no network.
 * It keeps no session of its own, so logging out has nothing to clear.
 */
public class Renren {

	public Renren(String apiKey, String secret, String appId, Context context) {
	}

	public void logout(Context context) {
	}
}
