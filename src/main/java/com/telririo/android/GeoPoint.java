package com.telririo.android;

/**
 * Plain mutable holder for a latitude/longitude pair. No range checks are applied.
 */
class GeoPoint {
	  /***
	   * Construct a GeoPoint with the given latitude and longitude.
	   * @param latitude
	   * @param longitude
	   */
	  public GeoPoint(double latitude, double longitude) {
	    this.latitude = latitude;
	    this.longitude = longitude;
	  }
	  
	  public double latitude;
	  public double longitude;	  
	}
