package com.obsatro.lbs.sdk.util;

/**
 * A point in spherical Mercator meters, or a tile position when SDKUtils says so.
 */
public class MercatorPoint {

	public double x;
	public double y;
}
