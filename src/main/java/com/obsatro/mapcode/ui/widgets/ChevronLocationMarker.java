/*
 * Draws the user's position marker as a bitmap chevron that turns with the device's compass
 * heading. After enableCompass registers this object for orientation-sensor updates, each reading
 * is rounded down to a 10-degree step and stored in the inner drawable. The map view is then
 * invalidated so that the next draw rotates the bitmap. disableCompass unregisters the listener,
 * and removeParent detaches the view so that later readings only update the stored angle.
 */
package com.obsatro.mapcode.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mapcode.R;

/**
 * Location marker that shows the users location by drawing a chevron.
 */
public class ChevronLocationMarker extends TTMarker implements SensorEventListener {
    private ChevronDrawable drawable;
    private TTMapView parent;
    private SensorManager mSensorManager;

    public ChevronLocationMarker(Context context, TTMapView mapView) {
        super(null, new SDKUtils.PointDouble(0.5, 0.5));
        parent = mapView;
        drawable = new ChevronDrawable(context);
        // The drawable is supplied here through setMarkerDrawable rather than to the super
        // constructor, which receives null.
        setMarkerDrawable(drawable);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Readings keep arriving at normal delay until disableCompass unregisters this listener, so
     * the two calls should be paired.
     */
    public void enableCompass() {
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void disableCompass() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Round the azimuth down to whole steps of 10 degrees.
        float azimuthSteps = (int) (event.values[0] / 10);
        // For example, an azimuth of 237.8 gives 23 steps from the int cast, so the chevron is set
        // to 230 degrees.
        drawable.setDegrees(azimuthSteps * 10);
        // This is null after removeParent; in that case the angle is still stored, but no redraw
        // is requested.
        if (parent != null) {
            parent.invalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void removeParent() {
        parent = null;
    }

    public class ChevronDrawable extends Drawable {
        private Bitmap chevron;
        private float degrees;

        public ChevronDrawable(Context c) {
            chevron = BitmapFactory.decodeResource(c.getResources(), R.drawable.ui_chevron);
        }

        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter cf) {
        }

        /**
         * Rotate and draw Bitmap
         *
         * @param canvas canvas.
         */
        public void draw(Canvas canvas) {
            canvas.save();
            Rect bounds = getBounds();
            // The canvas is rotated about the bounds centre before drawing, so the centred bitmap
            // spins in place; save and restore keep the rotation from affecting later drawing on
            // this canvas.
            canvas.rotate(degrees, bounds.centerX(), bounds.centerY());
            canvas.drawBitmap(chevron, bounds.centerX() - chevron.getWidth() / 2, bounds.centerY() - chevron.getHeight() / 2, null);
            canvas.restore();
        }

        /**
         * The angle is only recorded here; it appears on the next draw, which onSensorChanged
         * requests by invalidating the map view.
         */
        public void setDegrees(float degrees) {
            this.degrees = degrees;
        }
    }
}
