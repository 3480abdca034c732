package com.obsatro.lbs.sdk.geolocation;

/**
 * One place found for a geocoded address.
 */
public class GeocodeData {

	public String formattedAddress;
	public String countryISO3;
	public double latitude;
	public double longitude;
}
