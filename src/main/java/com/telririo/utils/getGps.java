/*
 * Reads the most recent known location, preferring GPS to network. It never requests a new fix, so
 * the result may be old or null.
 */
package com.telririo.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 取当前位置：先取 GPS 的最近位置，没有时取网络定位的；都没有时返回 null。
 */
public class getGps {
	private LocationManager locationManager;

	public getGps(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getportLocation() {
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
