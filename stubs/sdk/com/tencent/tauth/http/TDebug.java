package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tencent Open API (QQ) SDK's debug output: writes the message to the log.
 */
public class TDebug {
	public static void msg(String msg, Context context) {
		Log.d("TDebug", msg);
	}
}
