package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.UUID;

/**
 * Stand-in for the Tencent Weibo SDK's OAuth 2 sign-in web view, no network: the device's Tencent
 * Weibo account grants the app at once. It fills the OAuthV2 given in the extra "oauth" with a
 * fresh access token and the account's open id, answers with RESULT_CODE and the same extra, and
 * closes.
 */
public class OAuthV2AuthorizeWebView extends Activity {
	public static final int RESULT_CODE = 2;
	public static final String OPEN_ID = "8F3A2C1D0E9B4A7C6D5E4F3A2B1C0D9E";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		oAuth.setAccessToken(UUID.randomUUID().toString().replace("-", ""));
		oAuth.setOpenid(OPEN_ID);
		oAuth.setClientIP("127.0.0.1");
		oAuth.setOauthVersion("2.a");
		oAuth.setScope("all");
		setResult(RESULT_CODE, new Intent().putExtra("oauth", oAuth));
		finish();
	}
}
