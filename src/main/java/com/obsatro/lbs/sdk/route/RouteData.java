package com.obsatro.lbs.sdk.route;

import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Vector;

/**
 * A route: its path, its instructions and its summary.
 */
public class RouteData {

	public Vector<Coordinates> pathData;
	public Vector<RouteInstruction> instructions;
	public RouteSummary summary;
}
