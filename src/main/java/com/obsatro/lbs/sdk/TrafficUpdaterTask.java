package com.obsatro.lbs.sdk;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKContext;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

/**
 * Refreshes the traffic of a map view: asks the LBS service for the current traffic model id,
 * which the traffic tiles are fetched with, and for the incidents in the visible box, whose
 * markers replace the view's incident markers on the UI thread.
 */
final class TrafficUpdaterTask extends Thread {

	private final TTMapView view;
	private volatile boolean cancelled;

	TrafficUpdaterTask(TTMapView view) {
		this.view = view;
	}

	void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		final long tmi;
		final List<Map<String, String>> incidents;
		try {
			String url = SDKContext.getRotatedBaseURL() + "/lbs/traffic/3/";
			String key = "?key=" + SDKContext.getDeveloperKey();
			// The answer is {"tmi":{"$":"id"}}.
			JsonParser parser = new JsonFactory().createJsonParser(read(url + "tmi" + key));
			parser.nextToken();
			parser.nextToken();
			parser.nextToken();
			tmi = Long.parseLong(SDKUtils.getValueFromJsonObject(parser));

			CoordinatesBox box = view.getMapCoordinateBox();
			incidents = SDKUtils.getDictsFromJsonArray(read(url + "incidents/" + plain(box.latitudeSouth) + ","
					+ plain(box.longitudeWest) + "," + plain(box.latitudeNorth) + "," + plain(box.longitudeEast)
					+ key + "&t=" + tmi), "lat", "lon", "ic", "ty", "cs");
		} catch (Exception e) {
			// The traffic shown stays as it was until the next update.
			if (TTMapView.DEBUG)
				Log.w("Traffic", "Traffic update failed", e);
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled)
					show(tmi, incidents);
			}
		});
	}

	private void show(long tmi, List<Map<String, String>> incidents) {
		TTMapView.setCurrentTMI(tmi);
		// The traffic tiles are fetched anew with the new model id.
		view.trimCache();

		ArrayList<TTMarker> markers = new ArrayList<TTMarker>();
		for (Map<String, String> incident : incidents) {
			TrafficPoi poi = new TrafficPoi();
			poi.coordinates = new Coordinates(Double.parseDouble(incident.get("lat")),
					Double.parseDouble(incident.get("lon")));
			poi.iconCategory = Integer.parseInt(incident.get("ic"));
			poi.trafficType = Integer.parseInt(incident.get("ty"));
			poi.cluster = "1".equals(incident.get("cs"));

			TTMarker marker = new TTMarker(getIcon(poi), poi.coordinates,
					new SDKUtils.PointDouble(0.5, 0.5), view);
			marker.setType(TTMarker.TRAFFIC);
			marker.setTag(poi);
			markers.add(marker);
		}

		view.removeMarkers(view.getTrafficIncidents());
		view.addMarkers(markers);
		view.setTrafficIncidents(markers);
		view.invalidate();
	}

	/**
	 * The map listener's icon, else the one in the assets, else the default one.
	 */
	private Drawable getIcon(TrafficPoi poi) {
		Drawable icon = null;
		if (view.getListener() != null)
			icon = view.getListener().trafficIconCallBack(poi);
		if (icon == null)
			icon = view.getTrafficViewFromResources(poi);
		if (icon == null)
			icon = view.getDefaultTrafficIcon(view.getContext(), poi.isCluster());
		return icon;
	}

	/**
	 * Plain decimals: Double.toString writes -0.0005 as -5.0E-4.
	 */
	private static String plain(double degrees) {
		return BigDecimal.valueOf(degrees).toPlainString();
	}

	private static String read(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1)
				bos.write(buffer, 0, count);
			return bos.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
