package com.obsatro.lbs.sdk.util;

/**
 * A box of WGS84 coordinates, given by its north-west and south-east corners.
 */
public class CoordinatesBox {

	public double latitudeNorth;
	public double latitudeSouth;
	public double longitudeEast;
	public double longitudeWest;

	public CoordinatesBox(Coordinates northWest, Coordinates southEast) {
		latitudeNorth = northWest.latitude;
		longitudeWest = northWest.longitude;
		latitudeSouth = southEast.latitude;
		longitudeEast = southEast.longitude;
	}
}
