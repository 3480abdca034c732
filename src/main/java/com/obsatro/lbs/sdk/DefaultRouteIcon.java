package com.obsatro.lbs.sdk;

import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;

/**
 * Icon of a route instruction marker when the route's listener gives none: a blue rounded square.
 */
final class DefaultRouteIcon extends PaintDrawable {

    private static final int SIZE = 20;

    DefaultRouteIcon() {
        super(Color.BLUE);
        setCornerRadius(5);
        setIntrinsicWidth(SIZE);
        setIntrinsicHeight(SIZE);
    }
}
