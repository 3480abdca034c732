package com.obsatro.lbs.sdk.geolocation;

/**
 * The address found at a reverse geocoded point.
 */
public class ReverseGeocodeData {

	public String formattedAddress;
	public String countryISO3;
}
