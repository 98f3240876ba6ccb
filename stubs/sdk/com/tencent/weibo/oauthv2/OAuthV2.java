/*
 * Holds the Tencent Weibo OAuth 2 values, each an empty string until set, and returns them from
 * getTokenParamsList as name-value pairs in a fixed order.
 */
package com.tencent.weibo.oauthv2;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent Weibo SDK's OAuth 2 credentials holder. getTokenParamsList names each
 * value as the app stores it (oauth_consumer_key, access_token, openid, clientip, oauth_version,
 * scope).
 */
public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private String clientId = "";
	private String accessToken = "";
	private String openid = "";
	private String clientIP = "";
	private String oauthVersion = "";
	private String scope = "";

	public OAuthV2() {
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setOauthVersion(String oauthVersion) {
		this.oauthVersion = oauthVersion;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenid() {
		return openid;
	}

	public List<NameValuePair> getTokenParamsList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("oauth_consumer_key", clientId));
		list.add(new BasicNameValuePair("access_token", accessToken));
		list.add(new BasicNameValuePair("openid", openid));
		list.add(new BasicNameValuePair("clientip", clientIP));
		list.add(new BasicNameValuePair("oauth_version", oauthVersion));
		list.add(new BasicNameValuePair("scope", scope));
		return list;
	}
}
