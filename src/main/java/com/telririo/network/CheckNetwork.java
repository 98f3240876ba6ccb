/*
 * Answers connectivity questions from the system ConnectivityManager: whether the active network
 * is connected, and whether that connection is WiFi.
 */
package com.telririo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检查。
 */
public class CheckNetwork {
	private Context context;

	public CheckNetwork(Context context) {
		this.context = context;
	}

	/**
	 * getSystemService can return null. The guard then returns null, so both public checks report
	 * false instead of throwing.
	 */
	private NetworkInfo activeInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 当前是否有可用的网络连接 */
	public boolean online() {
		NetworkInfo info = activeInfo();
		return info != null && info.isConnected();
	}

	/** 当前的连接是否为 WiFi */
	public boolean isWifiActive() {
		NetworkInfo info = activeInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
