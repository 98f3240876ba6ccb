package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Stand-in for the Tencent Weibo SDK's user API, no network: info answers with the signed-in
 * account's open id as JSON; without an access token the call fails with an exception.
 */
public class UserAPI {

	public UserAPI(String oauthVersion) {
	}

	public String info(OAuthV2 oAuth, String format) throws Exception {
		if (oAuth == null || oAuth.getAccessToken() == null || oAuth.getAccessToken().length() == 0) {
			throw new Exception("access token invalid");
		}
		return "{\"ret\":0,\"msg\":\"ok\",\"errcode\":0,\"data\":{\"openid\":\"" + oAuth.getOpenid() + "\"}}";
	}

	public void shutdownConnection() {
	}
}
