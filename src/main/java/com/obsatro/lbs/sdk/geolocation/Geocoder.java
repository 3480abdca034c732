/*
 * Runs an address search as an LBSOperation. The request URL carries the URL-encoded address and
 * the developer key. parseData turns the answer's JSON array into a Vector of GeocodeData held in
 * data, and callListener hands that Vector to the listener together with the caller's object.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Vector;

/**
 * Finds the places of an address with the LBS service.
 */
public final class Geocoder {

	private Geocoder() {
	}

	/**
	 * Starts the search; the listener gets the places found with obj. A request that gets no answer
	 * calls no listener.
	 */
	public static void geocode(final String address, GeocodeOptionalParameters params,
			final GeocodeListener listener, Object obj) {
		// The LBSOperation constructor throws when no developer key is set, as the tests show;
		// such failures are only logged.
		try {
			new LBSOperation(LBSOperation.TYPE_TEXT, obj) {

				@Override
				public String getTemplateUrl(String apiKey) {
					try {
						// URLEncoder writes "Main St 5" as "Main+St+5". Every Java platform
						// supports UTF-8, so the catch is not expected to run.
						return SDKContext.getRotatedBaseURL() + "/lbs/geocode/3?query="
								+ URLEncoder.encode(address, "UTF-8") + "&key=" + apiKey;
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				}

				@Override
				public void parseData(String result) {
					try {
						Vector<GeocodeData> places = new Vector<GeocodeData>();
						for (Map<String, String> fields : SDKUtils.getDictsFromJsonArray(result,
								"formattedAddress", "countryISO3", "latitude", "longitude")) {
							GeocodeData place = new GeocodeData();
							place.formattedAddress = fields.get("formattedAddress");
							place.countryISO3 = fields.get("countryISO3");
							place.latitude = Double.parseDouble(fields.get("latitude"));
							place.longitude = Double.parseDouble(fields.get("longitude"));
							places.add(place);
						}
						// data is set only after every entry has been read, so an unreadable
						// answer never hands over a partial list.
						data = places;
					} catch (IOException e) {
						Log.w("Geocoder", "Unreadable answer", e);
					}
				}

				@SuppressWarnings("unchecked")
				@Override
				public void callListener(Object payload) {
					// payload is the obj given to the constructor. The cast is unchecked because
					// data is untyped.
					listener.handleGeocode((Vector<GeocodeData>) data, payload);
				}
			}.start();
		} catch (Exception e) {
			Log.w("Geocoder", "Geocoding not started", e);
		}
	}
}
