/*
 * A mutable latitude and longitude pair in degrees, with setters and a comma-joined text form.
 */
package com.obsatro.lbs.sdk.util;

/**
 * A WGS84 position in decimal degrees.
 */
public class Coordinates {

	public double latitude;
	public double longitude;

	public Coordinates() {
	}

	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setLat(double latitude) {
		this.latitude = latitude;
	}

	public void setLon(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Gives, for example, "52.5,4.9"; values smaller than 0.001 print in exponent form.
	 */
	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
