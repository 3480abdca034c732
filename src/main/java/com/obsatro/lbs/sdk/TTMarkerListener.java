package com.obsatro.lbs.sdk;

import android.view.View;

/**
 * Events of a marker: taps on it and on its balloon, and the balloon's view when it is first
 * shown.
 */
public interface TTMarkerListener {

    public void markerTapEvent(TTMarker marker);

    public void balloonTapEvent(TTMarker marker);

    /**
     * The view shown as the marker's balloon; null shows none.
     */
    public View onCreateBalloonView(TTMarker marker);
}
