package com.obsatro.lbs.sdk.geolocation;

import java.util.Vector;

public interface ReverseGeocodeListener {

	/**
	 * The addresses found at the point, nearest first, with the caller's object. Called on the
	 * thread that asked.
	 */
	public void handleReverseGeocode(Vector<ReverseGeocodeData> reverseGeocodeData, Object obj);
}
