/*
 * Callbacks an app implements to receive map events: location changes, scroll, move and zoom,
 * taps, long presses and double taps with map coordinates, and raw touches. It also covers traffic
 * incident and balloon taps, plus hooks that supply the icon drawable and balloon view for each
 * traffic item.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

public interface TTMapListener {
    public void onLocationChanged(double lat, double lng);

    public void onScroll();
    public boolean onMapMove();
    public boolean onMapZoom();

    public void onSingleTap(Coordinates c);
    public void onLongPress(Coordinates c);
    public void onDoubleTap(Coordinates c);

    public boolean onMapTouched(MotionEvent event, Point p);

    //tap callbacks
    public void trafficIncidentTap(TrafficPoi p);

    public void trafficBalloonTap(TrafficPoi p);
    //provides traffic icons based on the type of traffic item
    public Drawable trafficIconCallBack(TrafficPoi t);

    public View trafficBalloonCallback(TrafficPoi t, SDKUtils.PointDouble coords);
}
