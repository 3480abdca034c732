package com.obsatro.lbs.sdk.traffic;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * A traffic incident, or a stack of incidents at one place, as the LBS service reports it.
 */
public class TrafficPoi {

	public Coordinates coordinates;
	/**
	 * The kind of incident (jam, road works, closure...), which picks its icon.
	 */
	public int iconCategory;
	/**
	 * How severe the incident is, which picks its icon's colour.
	 */
	public int trafficType;
	public boolean cluster;

	public boolean isCluster() {
		return cluster;
	}
}
