package com.tencent.tauth.bean;

/**
 * Stand-in for the Tencent Open API (QQ) SDK's open id reply.
 */
public class OpenId {
	private final String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
