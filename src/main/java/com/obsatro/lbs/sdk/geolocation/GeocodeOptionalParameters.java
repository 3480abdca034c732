package com.obsatro.lbs.sdk.geolocation;

/**
 * Optional parameters of a geocoding or reverse geocoding request; none are set yet, so the
 * service's defaults apply.
 */
public class GeocodeOptionalParameters {
}
