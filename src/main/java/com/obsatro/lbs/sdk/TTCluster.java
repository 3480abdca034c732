/*
 * Groups markers into one marker placed at the mean of their locations and drawn as an orange disc
 * showing how many it holds. addLocation hides each new marker and recomputes the position. remove
 * also recomputes the position but leaves the marker's visibility as it is. An empty cluster gets
 * a null location. The drawable reads the marker list each time it draws, so the count it shows
 * follows every add and remove at the next redraw.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.ArrayList;

/**
 * A marker standing for markers that are too close to be told apart. It sits at their mean
 * position and shows how many it holds; the markers it holds are not drawn on their own.
 */
public class TTCluster extends TTMarker {

    private final ArrayList<TTMarker> markers = new ArrayList<TTMarker>();

    private TTCluster() {
        // The marker starts with no drawable; the cluster's own disc is set on the next line.
        super(null, new SDKUtils.PointDouble(0.5, 0.5));
        setMarkerDrawable(new ClusterDrawable());
    }

    public static TTCluster getInstance() {
        return new TTCluster();
    }

    /**
     * Takes the marker in, once, and hides it.
     */
    public void addLocation(TTMarker marker) {
        // Duplicates are dropped here, so no marker is counted twice in the mean or in the number
        // shown.
        if (!markers.contains(marker)) {
            markers.add(marker);
            marker.setVisible(false);
            updateLocation();
        }
    }

    public boolean contains(TTMarker marker) {
        return markers.contains(marker);
    }

    public void remove(TTMarker marker) {
        markers.remove(marker);
        updateLocation();
    }

    @Override
    public void dispose() {
        markers.clear();
        super.dispose();
    }

    private void updateLocation() {
        if (markers.isEmpty()) {
            // This also keeps the mean below from dividing zero by zero.
            setLocation(null);
            return;
        }
        double latitude = 0;
        double longitude = 0;
        for (TTMarker marker : markers) {
            // Every held marker needs a location; a null one fails here.
            latitude += marker.getLocation().latitude;
            longitude += marker.getLocation().longitude;
        }
        // Markers at (10, 20) and (12, 24) give a cluster at (11, 22).
        setLocation(new Coordinates(latitude / markers.size(), longitude / markers.size()));
    }

    /**
     * An orange disc with the number of markers in it.
     */
    private class ClusterDrawable extends Drawable {
        private static final int SIZE = 40;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The one Paint is used for both the disc and the text, so its colour is set again on
            // each draw.
            paint.setColor(Color.rgb(255, 140, 0));
            // A radius of SIZE / 2 = 20 makes the disc fill the 40 by 40 intrinsic size.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), SIZE / 2, paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(18);
            paint.setTextAlign(Paint.Align.CENTER);
            // The +6 moves the baseline down so the 18-pixel digits sit roughly centred in the
            // disc.
            canvas.drawText(String.valueOf(markers.size()), bounds.exactCenterX(),
                    bounds.exactCenterY() + 6, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return SIZE;
        }

        @Override
        public int getIntrinsicHeight() {
            return SIZE;
        }

        /**
         * Alpha and colour filters have no effect on this drawable.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // The corners outside the disc stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
