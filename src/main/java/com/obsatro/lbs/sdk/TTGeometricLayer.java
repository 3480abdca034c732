package com.obsatro.lbs.sdk;

import android.graphics.Canvas;

/**
 * A caller's drawing over the map, above the tiles and routes and below the markers. Positions
 * on the canvas come from {@link TTMapView#toScreenPoisition}.
 */
public interface TTGeometricLayer {

    public void draw(Canvas canvas);
}
