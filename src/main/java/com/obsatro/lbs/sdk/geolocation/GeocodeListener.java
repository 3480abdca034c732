package com.obsatro.lbs.sdk.geolocation;

import java.util.Vector;

public interface GeocodeListener {

	/**
	 * The places found, best first (none when the address is unknown), with the caller's object.
	 * Called on the thread that asked.
	 */
	public void handleGeocode(Vector<GeocodeData> geocodeData, Object obj);
}
