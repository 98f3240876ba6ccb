package com.tencent.tauth;

/**
 * Stand-in for the Tencent Open API (QQ) SDK's names: the broadcast action TAuthView sends when the
 * sign-in is done, and the extra names it takes and gives.
 */
public class TencentOpenHost {
	public static final String AUTH_BROADCAST = "com.tencent.tauth.AUTH_BROADCAST";
	public static final String CLIENT_ID = "client_id";
	public static final String SCOPE = "scope";
	public static final String ACCESS_TOKEN = "access_token";
}
