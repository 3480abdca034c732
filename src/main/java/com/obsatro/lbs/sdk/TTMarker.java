package com.obsatro.lbs.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

/**
 * Represents a single marker that can be placed on a map. The marker will be
 * represented by an Android Drawable. ({@code getIntrinsicHeight()},
 * {@code getIntrinsicWidth()} will be used to calculate marker size).
 */
public class TTMarker {
    private View balloon;
    private boolean showBalloon;

    /**
     * Marker type - user set. This is the default type of a marker.
     *
     * @see #setType(int)
     */
    public static final int USER = 1000;
    /**
     * Marker type - Represents a specific traffic incident.
     *
     * @see #setType(int)
     */
    public static final int TRAFFIC = 1;
    /**
     * Marker type - Represents part of the route (such as instruction
     * markers).
     *
     * @see #setType(int)
     */
    public static final int ROUTE = 2;
    /**
     * Marker type - Represents users location marker.
     *
     * @see #setType(int)
     */
    public static final int LOCATION = 3;

    private boolean visible = true;

    private Rect positionInScreen;
    private Rect balloonPositionInScreen;

    private Object tag;
    /**
     * Set to USER by the constructor. setType stores any int without checking it against the
     * constants.
     */
    private int type;
    private Drawable marker;
    private Coordinates location;
    private TTMarkerListener listener;
    private TTMapView parent;
    private SDKUtils.PointDouble offset;
    private SDKUtils.PointDouble balloonOffset;
    private int balloonAlpha;
    private boolean cluster_able = true;

    /**
     * Overloaded constructor. The marker will have no {@link TTMarkerListener}
     * assigned. <br>
     * <br>
     * The marker will have no predefined location. To set it use
     * {@link #setLocation(Coordinates)} method.
     *
     * @param icon              - the marker drawable. If set to {@code null}, the default
     *                          Drawable will be assigned.
     * @param pixelOffset       - how should marker be offset from map coordinates in pixels. The size of the marker is calculated using
     *                          {@code getIntrinsicHeight()},
     *                          {@code getIntrinsicWidth()} of the assigned Drawable. If Drawable is null, then default drawable marker size will be taken as measurement basis ({@code PointDouble(0.5, 0.5)})
     */
    public TTMarker(final Drawable icon, final SDKUtils.PointDouble pixelOffset) {
        this(icon, null, pixelOffset, null);
    }

    /**
     * Overloaded constructor. The marker will have no {@link TTMarkerListener}
     * assigned.
     *
     * @param icon              - the marker drawable. If set to {@code null}, the default
     *                          Drawable will be assigned.
     * @param pixelOffset       - how should marker be offset from map coordinates in pixels.
     * @param coordinates       - the initial location of the marker.
     */
    public TTMarker(final Drawable icon, final Coordinates coordinates,
                    final SDKUtils.PointDouble pixelOffset) {
        this(icon, coordinates, pixelOffset, null);
    }

    /**
     * The marker will have no predefined location. To set it use
     * {@link #setLocation(Coordinates)} method.
     *
     * @param icon              - the marker drawable. If set to {@code null}, the default
     *                          Drawable will be assigned.
     * @param pixelOffset       - how should marker be offset from map coordinates in pixels.
     * @param listener          - the {@link TTMarkerListener}. Can be null.
     */
    public TTMarker(final Drawable icon, final SDKUtils.PointDouble pixelOffset,
                    final TTMarkerListener listener) {
        this(icon, null, pixelOffset, listener);
    }

    /**
     * @param icon              - the marker drawable. If set to {@code null}, the default
     *                          Drawable will be assigned and the given offset is ignored.
     * @param coordinates       - the initial location of the marker.
     * @param pixelOffset       - how should marker be offset from map coordinates in pixels.
     * @param listener          - the {@link TTMarkerListener}. Can be null.
     */
    public TTMarker(final Drawable icon, final Coordinates coordinates,
                    SDKUtils.PointDouble pixelOffset, final TTMarkerListener listener) {
        // With no icon, the caller's offset is discarded and replaced by (0.5, 0.5) to match the
        // built-in drawable.
        if (icon == null) {
            marker = new DefaultMarkerDrawable();
            pixelOffset = new SDKUtils.PointDouble(0.5, 0.5);
        } else {
            marker = icon;
        }

        // pixelOffset may still be null here. getOffset() substitutes (0.5, 0.5) when it is first
        // read.
        setLocation(coordinates);
        setListener(listener);
        setOffset(pixelOffset);
        type = USER;

        // Both rectangles are allocated once and then updated in place. The getters copy them into
        // caller-supplied Rects, so nothing is allocated per frame.
        positionInScreen = new Rect();
        balloonPositionInScreen = new Rect();
    }

    /**
     * Sets map this marker belongs to for future use.
     *
     * @param map - the {@link TTMapView} this marker is to be placed on.
     */
    protected void setParent(final TTMapView map) {
        parent = map;
    }

    /**
     * @return the marker's location.
     */
    public Coordinates getLocation() {
        return location;
    }

    /**
     * Sets the marker's location. The location will be used as the anchor
     * point.
     *
     * @param coordinate - the new coordinates for the marker.
     */
    public void setLocation(final Coordinates coordinate) {
        location = coordinate;
    }

    /**
     * @return the {@link TTMarkerListener} of the current marker.
     */
    public TTMarkerListener getListener() {
        return listener;
    }

    /**
     * Sets the {@link TTMarkerListener} of a marker. To be notified of the
     * future events (such as user click or longClick).
     *
     * @param newListener - the new {@link TTMarkerListener} to bind to the
     *                    marker. To remove listener just set it to {@code null}.
     */
    public void setListener(final TTMarkerListener newListener) {
        listener = newListener;
    }

    /**
     * Releases all the resources of the marker. The map it was added to will
     * stop showing this marker.
     */
    public void dispose() {
        // The balloon is detached while parent is still set; setParent(null) runs last for this
        // reason.
        if (balloon != null) {
            if (parent != null) {
                parent._removeView(balloon);
            }
            balloon.destroyDrawingCache();
        }

        // After this, getWidth()/getHeight() return 0 and getOffset() hands out a fresh default.
        if (marker instanceof DefaultMarkerDrawable) {
            ((DefaultMarkerDrawable) marker).dispose();
        }
        marker = null;
        location = null;
        setOffset(null);
        listener = null;
        setParent(null);
    }

    /**
     * @return how the marker will be offset from the map coordinates in pixels.
     */
    public SDKUtils.PointDouble getOffset() {
        // The lazily created default is stored, so later calls return the same instance until
        // setOffset replaces it.
        if (offset == null) {
            offset = new SDKUtils.PointDouble(0.5, 0.5);
        }

        return offset;
    }

    /**
     * Sets how the marker will be offset from the map coordinates in pixels.
     *
     * @param newOffset - the new offset. If {@code null} the default Drawable
     *                  size will be taken as measurement basis ({@code PointDouble(0.5, 0.5)}).
     */
    public void setOffset(final SDKUtils.PointDouble newOffset) {
        offset = newOffset;
    }

    /**
     * @return the marker's current Drawable.
     */
    public Drawable getDrawable() {
        return marker;
    }

    /**
     * Sets the marker's Drawable.
     *
     * @param newMarker - the new marker's Drawable. Can be {@code null}.
     */
    public void setMarkerDrawable(final Drawable newMarker) {
        marker = newMarker;
    }

    /**
     * Marker's position on the screen (absolute screen coordinates - 0, 0 being
     * left top of the screen). NEVER SET IT YOURSELF.
     *
     * @param position - marker's position on the screen.
     */
    public void setPositionInScreen(final Point position) {
        // The size comes from the drawable's intrinsic size at call time. For example, position
        // (100, 200) with a 20x20 drawable gives Rect(100, 200, 120, 220). With no drawable the
        // rectangle is empty.
        positionInScreen.set(position.x, position.y, position.x + getWidth(),
                position.y + getHeight());
    }

    /**
     * Marker's position on the screen (absolute screen coordinates - 0, 0 being
     * left top of the screen).
     *
     * @param position - variable where the info about marker's position will be saved.
     */
    public void getPositionInScreen(final Rect position) {
        // Copies into the caller's Rect; the internal Rect is never handed out.
        position.set(positionInScreen);
    }

    /**
     * A tag object associated with this marker.
     *
     * @return A tag object associated with this marker.
     */
    public Object getTag() {
        return tag;
    }

    /**
     * A tag object associated with this marker. You can use it to associate
     * data with this object.
     *
     * @param newTag - A tag object associated with this marker.
     */
    public void setTag(final Object newTag) {
        tag = newTag;
    }

    /**
     * Should balloon with a specific view be shown on marker's location. If no
     * balloon is set, the map is asked to provide one.
     *
     * @param show the value representing the fact of a balloon is to be shown
     *             on the marker.
     */
    public void setShowBalloon(final boolean show) {
        showBalloon = show;

        // Hiding resets the fade, so the next show starts fully transparent and fades in through
        // setPaint().
        if (!showBalloon) {
            balloonAlpha = 0;

            if (parent != null && parent.indexOfChild(balloon) >= 0
                    && balloon != null) {
                parent._removeView(balloon);
            }
        } else {
            // If no balloon exists yet, the map is asked for one. The add below runs only if a
            // balloon is set afterwards and is not already a child of the map.
            if (balloon == null && parent != null) {
                parent.requestBalloon(this);
            }
            if (parent != null && parent.indexOfChild(balloon) < 0
                    && balloon != null) {
                parent._addView(balloon);
            }
        }
    }

    /**
     * @return whether or not the balloon is to be shown.
     */
    public boolean isBalloonShown() {
        return showBalloon;
    }

    /**
     * Balloon shown for the specific marker.
     *
     * @return The balloon shown for the specific marker.
     * @see #setShowBalloon(boolean)
     */
    public View getBalloon() {
        return balloon;
    }

    /**
     * Assigns the balloon to be shown for this marker.
     *
     * @param balloon The balloon for the specific marker.
     * @see #setShowBalloon(boolean)
     */
    public void setBalloon(final View balloon) {
        // A null argument leaves any previously assigned view in place and only clears the show
        // flag.
        if (balloon == null) {
            showBalloon = false;
        } else {
            this.balloon = balloon;
            // A newly assigned balloon always starts INVISIBLE, whatever the show flag says.
            this.balloon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Assigns the balloon to be shown for this marker.
     *
     * @param balloon      The balloon for the specific marker.
     * @param balloonOffset - how the balloon will be offset in pixels.
     * @see #setShowBalloon(boolean)
     */
    public void setBalloon(final View balloon,
                           final SDKUtils.PointDouble balloonOffset) {
        if (balloon == null) {
            // A null offset makes getBalloonOffset() fall back to (0.5, 0.5).
            setBalloonOffset(null);
            showBalloon = false;
        } else {
            this.balloon = balloon;
            this.balloon.setVisibility(View.INVISIBLE);
            setBalloonOffset(balloonOffset);
        }
    }

    /**
     * @param position - variable where the info about balloon's position will be written.
     */
    public void getBalloonPositionInScreen(final Rect position) {
        position.set(balloonPositionInScreen);
    }

    /**
     * Sets the balloon's position in screen.
     *
     * @param point - balloon's position in absolute screen coordinates.
     */
    public void setBalloonPositionInScreen(final Point point) {
        // Without a balloon the stored rectangle keeps its previous value. The size is the view's
        // laid-out size, which is 0x0 before layout.
        if (balloon != null) {
            balloonPositionInScreen.set(point.x, point.y, point.x
                    + balloon.getWidth(), point.y + balloon.getHeight());
        }
    }

    /**
     * @return the balloon's offset.
     */
    public SDKUtils.PointDouble getBalloonOffset() {
        // Same lazy default as getOffset(); the created instance is kept.
        if (balloonOffset == null) {
            balloonOffset = new SDKUtils.PointDouble(0.5, 0.5);
        }

        return balloonOffset;
    }

    /**
     * Sets the balloon's offset in pixels.
     *
     * @param offset - the new offset in pixels.
     */
    public void setBalloonOffset(final SDKUtils.PointDouble offset) {
        balloonOffset = offset;
    }

    /**
     * Set paint's parameters - balloon's transparency change. Used in map's cycle.
     *
     * @param paint - the paint to set.
     * @return whether or not the paint is still transparent.
     */
    public boolean setPaint(final Paint paint) {
        // The Paint is shared, so every setting left by earlier drawing is cleared first.
        paint.reset();
        // Fade step per call. Starting from 0 with step 60: 60, 120, 180, 240, then capped at 255
        // on the fifth call, which returns false. With step 35 it reaches 255 on the eighth call.
        balloonAlpha += TTMapView.OLD_ANDROID ? 35 : 60;

        if (balloonAlpha > 255) {
            balloonAlpha = 255;
        }

        paint.setAlpha(balloonAlpha);
        return balloonAlpha < 255;
    }

    /**
     * @return the current markers's drawable intrinsic width.
     */
    public int getWidth() {
        // A null drawable yields 0, which collapses the screen rectangle to its top-left point.
        return (marker != null) ? marker.getIntrinsicWidth() : 0;
    }

    /**
     * @return the current markers's drawable intrinsic height.
     */
    public int getHeight() {
        return (marker != null) ? marker.getIntrinsicHeight() : 0;
    }

    /**
     * Set whether or not this marker should be visibly drawn on the map.
     *
     * @param visible The boolean representing the fact of whether or not this marker should be visibly drawn on the map.
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
        // Hiding zeroes the stored screen rectangle, so getPositionInScreen reports an empty rect
        // until a new position is set.
        if (!visible && positionInScreen != null) {
            positionInScreen.set(0, 0, 0, 0);
        }
    }

    /**
     * @return the boolean representing the fact of whether or not this marker
     * should be visibly drawn on the map.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return marker's type.
     * @see #USER
     * @see #TRAFFIC
     * @see #ROUTE
     * @see #LOCATION
     */
    public int getType() {
        return type;
    }

    /**
     * Set the marker's type.
     *
     * @param type Marker's type.
     * @see #USER
     * @see #TRAFFIC
     * @see #ROUTE
     * @see #LOCATION
     */
    public void setType(final int type) {
        this.type = type;
    }

    /**
     * @return the if marker is marked as allowed to cluster.
     */
    public boolean isAllowedToCluster() {
        return cluster_able;
    }

    /**
     * Mark the marker as allowed (or not allowed) to cluster. Marked as cluster_able = false markers are not clustered.
     *
     * @param cluster_able True if the marker should be allowed to cluster (default), false otherwise.
     */
    public void setAllowToCluster(final boolean cluster_able) {
        this.cluster_able = cluster_able;
    }

    /**
     * Used as the default marker in case none is set by the user.
     */
    protected static class DefaultMarkerDrawable extends Drawable {
        /**
         * Base64 data of the default marker bitmap.
         */
        private static final String MARKER_IMAGE_DATA = "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAALEwAACxMBAJqcGAAAAAd0SU1FB9wLDA0nHFIyhSQAAANKSURBVDjLrdTLThtnGMbx/xw9HhuDbXBMapMSJAQNpEKBhkGlqBKRSrdRFrmBXgfXkRvoAimbLIKiKlILqVGRCgYFBYjsCMwhBNtge8x47JnpwpAQq6Qs+mw+6Tv8Fu8nPYLnebQkATyqlEqPbMsyqqbZeo4eCKBqWioYCs0Bc0Du4kxuxXLZrAEY5f39HiGdxtndRSoWAfBkmUZXF6W+PoQ7d5JtHR0GkEv09qYuULkVq+zsPHaWliZJpzt9m5v483l8pRIAriRRC4ex43GsoaFEYWRkShkdJZfNcoHKrZj1/PlUaH4+oh8eoAz2oYwbCLravOW66PkK9ZUt7KdPOd3ejpXPzqaYnPyIyuczMzg9fey+fDkVmp+PBE4K+H6aQEm0QeUICoUmKMlIsRsoP48h/p2B9DpArO73TzE9DZCQgWTx+Ngw370z/M+eRfSTAtr0dyid4B28+XzCTgMvvwdqHm2st7mXXqcUDMbKo6NGpVRKiEDCzOW+FlZX4/79PZSRgSb2YYcrY1uQz6KN3Ua9EcW/sYH3+nXCtixDBDAzGVV+9QopFsX3zc0vY5fRygG+7+8imSbiwgJV00QEECsVRc1kEKMdYB5y7VTLSGEZqVZDzWQAmiC2LcrFIigylAvXB50GQuMM0XGQzj9O5H9OE1RVtxEOQ70BbZHrv5ZkPNmPK0k4kcgn0N/dXXf6+3HzJxCIXx/U23CKDVxNwxsYQA8EEIGcfutW1hkbKzpHeWob+whdPf+NqRoEu6ktruEGgzjj40eqpqVEYDfS3/+Hev/+kt19066vvKF+zJdRVYNoL9ZyBvuoQH1w0NQnJn4PhkJz4nlLpGhv/7UxM7NitYdt67e/sA8d6B74fKaSjBD9CjpuYy1nsda2qQ4PV92ZmdR5jc1Js7OzAKVQT0/B9Pk+NAQh6eX2Yt7qhuSdgRCNI7THQe/CU8I0jm1qC+vYmT3skZGq+/Dhn/7p6ScXbSO0FGwit7j4o7C8/Et9be1baXOzTXj/HrmlD91kEndo6FS9d2/ZGx9/crkPhSsa2yhsbf1w9uLFXfvt24CYz2sAnqK4bjxe9Q0Pl/UHD9bDnZ0pIHW5sf8NvECT5+tVyQG7lzGAfwD+zHUgDpUuNgAAAABJRU5ErkJggg==";
        /**
         * The byte array decoded from Base64 string.
         */
        private static byte[] decoded = Base64.decode(MARKER_IMAGE_DATA, Base64.DEFAULT);
        /**
         * The bitmap created from decoded array.
         */
        Bitmap bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

        /**
         * Empty constructor. Just calls base {@code Drawable} class constructor.
         */
        public DefaultMarkerDrawable() {

        }

        /**
         * Destroys {@code Bitmap} allocated for the resource.
         */
        public void dispose() {
            // Recycling frees the bitmap's pixel memory. Nulling the field makes a second
            // dispose() call a no-op.
            if (bmp != null) {
                bmp.recycle();
            }

            bmp = null;
        }

        @Override
        public int getIntrinsicHeight() {
            return bmp.getHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return bmp.getWidth();
        }

        @Override
        public void draw(final Canvas canvas) {
            Rect bounds = getBounds();
            // The bitmap is drawn unscaled at the bounds' top-left; the bounds' width and height
            // are ignored.
            canvas.drawBitmap(bmp, bounds.left, bounds.top, null);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setColorFilter(final ColorFilter cf) {

        }

        @Override
        public void setAlpha(final int alpha) {

        }
    }
}
