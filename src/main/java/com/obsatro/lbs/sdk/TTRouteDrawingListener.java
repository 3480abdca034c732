package com.obsatro.lbs.sdk;

import android.graphics.drawable.Drawable;

import com.obsatro.lbs.sdk.route.RouteInstruction;

/**
 * Listener of a route layer: it gets the events of the instruction markers and may give each
 * instruction its icon.
 */
public interface TTRouteDrawingListener extends TTMarkerListener {

    /**
     * The icon of the instruction's marker; null takes the default route icon.
     */
    public Drawable routeIconCallback(RouteInstruction instruction);
}
