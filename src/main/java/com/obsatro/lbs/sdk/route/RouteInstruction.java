package com.obsatro.lbs.sdk.route;

import com.obsatro.lbs.sdk.util.Coordinates;

/**
 * One instruction of a route, at the point where it is to be followed.
 */
public class RouteInstruction {

	public Coordinates point;
}
