package com.tencent.tauth.http;

/**
 * Stand-in for the Tencent Open API (QQ) SDK's reply callback: the stand-in TencentOpenAPI calls
 * exactly one of these, from its own thread.
 */
public interface Callback {
	void onSuccess(Object obj);

	void onFail(int ret, String msg);
}
