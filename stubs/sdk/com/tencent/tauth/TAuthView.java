package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Tencent Open API (QQ) SDK's sign-in screen, no network: the device's QQ account
 * grants the app at once. It broadcasts TencentOpenHost.AUTH_BROADCAST (within the app) with a
 * fresh access token in the extra TencentOpenHost.ACCESS_TOKEN, and closes.
 */
public class TAuthView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent(TencentOpenHost.AUTH_BROADCAST);
		result.setPackage(getPackageName());
		result.putExtra(TencentOpenHost.ACCESS_TOKEN, TencentOpenAPI.grant());
		sendBroadcast(result);
		finish();
	}
}
