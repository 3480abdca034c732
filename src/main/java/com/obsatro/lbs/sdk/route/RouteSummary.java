package com.obsatro.lbs.sdk.route;

import com.obsatro.lbs.sdk.util.CoordinatesBox;

/**
 * Summary of a route: the box that holds it.
 */
public class RouteSummary {

	public CoordinatesBox bbox;
}
