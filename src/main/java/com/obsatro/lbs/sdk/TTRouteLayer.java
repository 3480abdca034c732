package com.obsatro.lbs.sdk;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.obsatro.lbs.sdk.route.RouteData;
import com.obsatro.lbs.sdk.route.RouteInstruction;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.util.ArrayList;

/**
 * Class for handling route rendering.
 */
public final class TTRouteLayer {

    /**
     * A private copy of the route's pathData, filled by setRoute(). draw() does nothing while it
     * is null.
     */
    private ArrayList<Coordinates> path;

    private int outlineColor;
    private int lineColor;
    private int lineWidth;
    private int outlineWidth;
    private TTMapView parent;

    private ArrayList<TTMarker> markers;
    private TTRouteDrawingListener listener;

    private RouteData route;

    /**
     * The matrix and value array are reused for every point of every segment to avoid per-segment
     * allocation.
     */
    private Matrix drawMatrix = new Matrix();
    private float[] matrixValues = new float[9];

    public TTRouteLayer(final TTRouteDrawingListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the route the layer is showing.
     *
     * @return Route currently associated with layer.
     */
    public RouteData getRoute() {
        return route;
    }

    /**
     * Assigns parent map with route.
     *
     * @param view Map view to show route on.
     */
    protected void setParent(final TTMapView view) {
        parent = view;
    }

    /**
     * Sets route to the layer. Replaces the old one with a new route.
     *
     * @param route                 Route to draw.
     * @param showInstructionMarkers if set to true, markers for route instructions
     *                              are placed.
     */
    public void setRoute(final RouteData route, final boolean showInstructionMarkers) {
        // A null route leaves the current route, path and markers as they are.
        if (route != null) {
            this.route = route;
            // Nothing of the previous route stays: its line, and its markers, also on the map.
            path = null;
            if (parent != null) parent.removeMarkers(markers);
            markers = null;

            if (this.route.pathData != null) {
                // A fresh list is built on each call, so the layer's path is not the route's own
                // container.
                path = new ArrayList<Coordinates>();

                for (int i = 0; i < this.route.pathData.size(); i++) {
                    path.add(this.route.pathData.elementAt(i));
                }
            }

            if (showInstructionMarkers) {
                // Replaces any previous instruction markers with a new list for this route.
                markers = new ArrayList<TTMarker>();

                for (int i = 0; i < this.route.instructions.size(); i++) {
                    addInstruction(this.route.instructions.elementAt(i));
                }
            }
        }
    }

    /**
     * Adds a marker for the given route instruction. The icon is taken from the
     * listener if it provides one, otherwise the default route icon is used.
     *
     * @param instruction Instruction to add a marker for.
     */
    private void addInstruction(final RouteInstruction instruction) {
        Drawable icon = null;

        if (listener != null) {
            // The listener may supply a per-instruction icon. Returning null selects the default
            // route icon.
            icon = listener.routeIconCallback(instruction);
        }

        if (icon == null) {
            icon = new DefaultRouteIcon();
        }

        // The same listener also receives this marker's events. The instruction is stored as the
        // tag, so handlers can recover it from the marker.
        TTMarker turn = new TTMarker(icon, instruction.point,
                new SDKUtils.PointDouble(0.5, 0.5), listener);
        turn.setTag(instruction);
        turn.setType(TTMarker.ROUTE);
        markers.add(turn);
    }

    /**
     * Gets the route's outline color.
     *
     * @return The route's outline color.
     */
    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * Sets the route's outline color.
     *
     * @param outlineColor The route's outline color to set.
     */
    public void setOutlineColor(final int outlineColor) {
        this.outlineColor = outlineColor;
    }

    /**
     * Gets the route's line color.
     *
     * @return The route's line color.
     */
    public int getLineColor() {
        return lineColor;
    }

    /**
     * Sets the route's line color.
     *
     * @param lineColor The route's line color to set
     */
    public void setLineColor(final int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Gets route's line width.
     *
     * @return The width of the route line.
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets route's line width.
     *
     * @param lineWidth width of the route line to set.
     */
    public void setLineWidth(final int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Gets the width of the route outline.<br>
     * The inside line is drawn with the line width minus twice the outline
     * width.
     *
     * @return The width of the route outline.
     */
    public int getOutlineWidth() {
        return outlineWidth;
    }

    /**
     * Sets the width of the route outline.<br>
     * The inside line is drawn with the line width minus twice the outline
     * width.
     *
     * @param outlineWidth the width of the route outline to set.
     */
    public void setOutlineWidth(final int outlineWidth) {
        this.outlineWidth = outlineWidth;
    }

    /**
     * Gets the markers shown on the route line (the route instruction markers).
     *
     * @return Markers shown within the route.
     */
    protected ArrayList<TTMarker> getMarkers() {
        return markers;
    }

    /**
     * Resets an existing Paint object for drawing the outline with option
     * already set.
     *
     * @param paint Paint object to set outline on.
     */
    private void setOutlinePaint(final Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(255);

        paint.setColor(outlineColor);
        paint.setStyle(Paint.Style.FILL);
        // The outline pass strokes at the full lineWidth. The inside pass strokes narrower on top
        // of it, leaving a border of outlineWidth on each side.
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Resets an existing Paint object for drawing the line inside of route with
     * option already set.
     *
     * @param paint Paint object to set inside line on.
     */
    private void setInsidePaint(final Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(255);

        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        // For example, lineWidth 10 and outlineWidth 2 give an inside stroke of 6, leaving 2 px of
        // outline on either side.
        paint.setStrokeWidth(lineWidth - outlineWidth * 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Draws one segment (the one defined by two points) of the route with the
     * given paint.
     *
     * @param canvas      The canvas to draw onto.
     * @param rotation    Matrix of the current map rotation.
     * @param topLeft     Map view top left corner coordinates (absolute).
     * @param pt0         The starting point of the current segment.
     * @param pt1         The ending point of the current segment.
     * @param mapLevel    The map level on which we are currently drawing.
     * @param workingPaint Paint object to use for drawing.
     */
    private void drawSegment(final Canvas canvas, final Matrix rotation, final Point topLeft,
                             final Coordinates pt0, final Coordinates pt1, final int mapLevel, final Paint workingPaint) {
        Point p0 = parent.computePosition(pt0.latitude, pt0.longitude,
                mapLevel);
        // Converts absolute map pixels into coordinates relative to the view's top-left corner.
        p0.x -= topLeft.x;
        p0.y -= topLeft.y;

        drawMatrix.reset();
        // Translate first, then apply the map rotation. The translation terms of the result are
        // the rotated point, truncated to int.
        drawMatrix.postTranslate(p0.x, p0.y);
        drawMatrix.postConcat(rotation);
        drawMatrix.getValues(matrixValues);
        p0.x = (int) matrixValues[Matrix.MTRANS_X];
        p0.y = (int) matrixValues[Matrix.MTRANS_Y];

        Point p1 = parent.computePosition(pt1.latitude, pt1.longitude,
                mapLevel);
        p1.x -= topLeft.x;
        p1.y -= topLeft.y;

        drawMatrix.reset();
        drawMatrix.postTranslate(p1.x, p1.y);
        drawMatrix.postConcat(rotation);
        drawMatrix.getValues(matrixValues);
        p1.x = (int) matrixValues[Matrix.MTRANS_X];
        p1.y = (int) matrixValues[Matrix.MTRANS_Y];

        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, workingPaint);
    }

    /**
     * Draws the route for a single render cycle.
     *
     * @param canvas      The canvas where the drawing will take place.
     * @param topLeft     Map view top left corner coordinates (absolute).
     * @param mapLevel    Current map level on which drawing is to be done.
     * @param rotation    Matrix of the current map rotation.
     * @param workingPaint Paint object to use for drawing.
     */
    protected void draw(final Canvas canvas, final Point topLeft, final int mapLevel,
                        final Matrix rotation, final Paint workingPaint) {
        // Without a parent there is no computePosition() to project coordinates, so nothing is
        // drawn.
        if (path == null || parent == null) {
            return;
        }

        setOutlinePaint(workingPaint);

        // n points give n-1 segments; a path with fewer than two points draws nothing.
        for (int i = 0; i < path.size() - 1; i++) {
            drawSegment(canvas, rotation, topLeft, path.get(i),
                    path.get(i + 1), mapLevel, workingPaint);
        }

        // The whole outline is drawn before any inside line. Interleaving the passes per segment
        // would let later outlines paint over earlier inside lines at the joints.
        setInsidePaint(workingPaint);

        for (int i = 0; i < path.size() - 1; i++) {
            drawSegment(canvas, rotation, topLeft, path.get(i),
                    path.get(i + 1), mapLevel, workingPaint);
        }
    }
}
