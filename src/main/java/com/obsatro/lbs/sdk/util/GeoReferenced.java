package com.obsatro.lbs.sdk.util;

/**
 * Anything that sits at a place on the map.
 */
public interface GeoReferenced {

	public Coordinates getCoordinates();
}
