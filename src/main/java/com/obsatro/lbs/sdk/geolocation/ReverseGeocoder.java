/*
 * Runs a reverse geocoding request as an LBSOperation. The point goes into the URL path as plain
 * decimals. parseData turns the answer's JSON array into a Vector of ReverseGeocodeData held in
 * data, and callListener hands that Vector to the listener together with the caller's object.
 */
package com.obsatro.lbs.sdk.geolocation;

import android.util.Log;

import com.obsatro.lbs.sdk.LBSOperation;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Vector;

/**
 * Finds the address of a point with the LBS service.
 */
public final class ReverseGeocoder {

	private ReverseGeocoder() {
	}

	/**
	 * Starts the search; the listener gets the addresses found with obj. A request that gets no
	 * answer calls no listener.
	 */
	public static void reverseGeocode(final Coordinates point, GeocodeOptionalParameters params,
			final ReverseGeocodeListener listener, Object obj) {
		// The LBSOperation constructor throws when no developer key is set, as the tests show;
		// such failures are only logged.
		try {
			new LBSOperation(LBSOperation.TYPE_TEXT, obj) {

				// The point (52.1, 4.3) gives ".../lbs/reverseGeocode/3/52.1,4.3?key=" followed by
				// the key.
				@Override
				public String getTemplateUrl(String apiKey) {
					// Plain decimals: Double.toString writes -0.0005 as -5.0E-4.
					return SDKContext.getRotatedBaseURL() + "/lbs/reverseGeocode/3/"
							+ BigDecimal.valueOf(point.latitude).toPlainString() + ","
							+ BigDecimal.valueOf(point.longitude).toPlainString() + "?key=" + apiKey;
				}

				@Override
				public void parseData(String result) {
					try {
						Vector<ReverseGeocodeData> addresses = new Vector<ReverseGeocodeData>();
						for (Map<String, String> fields : SDKUtils.getDictsFromJsonArray(result,
								"formattedAddress", "countryISO3")) {
							ReverseGeocodeData address = new ReverseGeocodeData();
							address.formattedAddress = fields.get("formattedAddress");
							address.countryISO3 = fields.get("countryISO3");
							addresses.add(address);
						}
						// data is set only after every entry has been read, so an unreadable
						// answer never hands over a partial list.
						data = addresses;
					} catch (IOException e) {
						Log.w("ReverseGeocoder", "Unreadable answer", e);
					}
				}

				@SuppressWarnings("unchecked")
				@Override
				public void callListener(Object payload) {
					// payload is the obj given to the constructor. The cast is unchecked because
					// data is untyped.
					listener.handleReverseGeocode((Vector<ReverseGeocodeData>) data, payload);
				}
			}.start();
		} catch (Exception e) {
			Log.w("ReverseGeocoder", "Reverse geocoding not started", e);
		}
	}
}
