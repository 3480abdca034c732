package com.obsatro.lbs.sdk;

import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.obsatro.lbs.sdk.route.*;
import com.obsatro.lbs.sdk.util.*;
import org.junit.Test;
import java.util.*;
import static org.junit.Assert.*;

public class RoutesTest extends MapTestBase {

    /**
     * The Dam, EAST and NORTH_EAST form an L: east along one latitude, then north.
     */
    static final Coordinates EAST = MarkersTest.EAST, NORTH_EAST = new Coordinates(52.3800, 4.9000);

    /** A route through the points, with an instruction at each. */
    static RouteData route(Coordinates... points) {
        RouteData route = new RouteData();
        route.pathData = new Vector<>(Arrays.asList(points));
        route.instructions = new Vector<>();
        for (Coordinates point : points) {
            RouteInstruction instruction = new RouteInstruction();
            instruction.point = point;
            route.instructions.add(instruction);
        }
        route.summary = new RouteSummary();
        // The box is set by hand to span these points, north at NORTH_EAST's latitude and west at
        // the Dam's longitude.
        route.summary.bbox = new CoordinatesBox(new Coordinates(52.3800, 4.8922), new Coordinates(52.3731, 4.9000));
        return route;
    }

    TTRouteLayer layer(RouteData route, TTRouteDrawingListener listener) {
        TTRouteLayer layer = new TTRouteLayer(listener);
        // true asks for instruction markers; setting a route with false gives none.
        layer.setRoute(route, true);
        layer.setLineColor(Color.GREEN);
        layer.setOutlineColor(Color.BLACK);
        layer.setLineWidth(20);
        layer.setOutlineWidth(5);
        map.addRouteLayer(layer);
        return layer;
    }

    @Test
    public void routeIsDrawnWithOutlineInsideLineAndInstructionMarkers() {
        final Drawable own = MarkersTest.square(Color.RED);
        TTRouteLayer layer = layer(route(DAM, EAST, NORTH_EAST), new TTRouteDrawingListener() {
            // Compared by identity, which works because each instruction's point is the same
            // object passed to route.
            public Drawable routeIconCallback(RouteInstruction i) { return i.point == DAM ? own : null; }
            public void markerTapEvent(TTMarker m) { }
            public void balloonTapEvent(TTMarker m) { }
            public View onCreateBalloonView(TTMarker m) { return null; }
        });
        Bitmap bitmap = draw();
        // The first leg runs along one latitude, so this point is on it and pixels straight below
        // it are off the line's middle.
        Point middle = map.toScreenPoisition(new Coordinates(52.3731, 4.8961)); // of the first leg
        assertEquals(Color.GREEN, bitmap.getPixel(middle.x, middle.y + 3));
        assertEquals(Color.BLACK, bitmap.getPixel(middle.x, middle.y + 7));
        // Half of the 20 px width is 10 px, so 3 and 7 px are within the line and 13 px is outside
        // it; black at 7 and not at 13 places the outline inside the line's width.
        assertNotEquals(Color.BLACK, bitmap.getPixel(middle.x, middle.y + 13));
        ArrayList<TTMarker> markers = new ArrayList<>();
        map.populateArrayOfMarkers(markers, TTMarker.ROUTE);
        assertEquals(3, markers.size());
        assertSame(own, markers.get(0).getDrawable());
        // A null icon from the listener leads to DefaultRouteIcon.
        assertTrue(markers.get(2).getDrawable() instanceof DefaultRouteIcon);
        Point corner = map.toScreenPoisition(NORTH_EAST);
        // The last instruction has the default icon, expected to be drawn blue at its point.
        assertEquals(Color.BLUE, bitmap.getPixel(corner.x, corner.y));

        layer.setRoute(new RouteData(), false); // a route with no path, shown without markers
        assertNotEquals(Color.GREEN, draw().getPixel(middle.x, middle.y + 3));
        map.populateArrayOfMarkers(markers, TTMarker.ROUTE);
        // The same list is reused and now reads empty, so populateArrayOfMarkers clears the list
        // before filling it.
        assertTrue(markers.isEmpty());
        assertNull(layer.getMarkers());
    }

    @Test
    public void routeOfOnePointDrawsNoLine() {
        RouteData single = route(EAST);
        // With no instructions there are no markers, so any colour at EAST could only come from a
        // line.
        single.instructions.clear();
        layer(single, null);
        int pixel = pixel(EAST);
        assertTrue(pixel != Color.GREEN && pixel != Color.BLACK);
    }

    @Test
    public void fittingTheViewToTheRouteShowsItAllAroundTheMiddleEvenWhenRepeated() {
        TTRouteLayer layer = layer(route(DAM, EAST, NORTH_EAST), null);
        map.adjustMapViewToRoute(layer);
        // The box's middle must land within 2 px of the view's middle, (360, 640).
        Point middle = map.toScreenPoisition(new Coordinates((52.3800 + 52.3731) / 2, (4.8922 + 4.9000) / 2));
        assertEquals(360, middle.x, 2);
        assertEquals(640, middle.y, 2);
        assertOnScreen(layer.getRoute().pathData);
        Point corner = map.toScreenPoisition(NORTH_EAST);
        map.adjustMapViewToRoute(layer);
        // Fitting a second time must not move the map.
        assertEquals(corner, map.toScreenPoisition(NORTH_EAST));
    }

    @Test
    public void geometricLayerIsDrawnUnderTheMarkersUntilRemoved() {
        final Paint magenta = new Paint();
        magenta.setColor(Color.MAGENTA);
        final int[] draws = {0};
        // The layer is given as a lambda taking the canvas, and it counts how many times it is
        // drawn.
        TTGeometricLayer circle = canvas -> {
            draws[0]++;
            Point p = map.toScreenPoisition(DAM);
            canvas.drawCircle(p.x, p.y, 30, magenta);
        };
        map.addGeometricLayer(circle);
        map.addMarker(new TTMarker(MarkersTest.square(Color.RED), DAM, null));
        Bitmap bitmap = draw();
        Point dam = map.toScreenPoisition(DAM);
        assertEquals(Color.RED, bitmap.getPixel(dam.x, dam.y));
        // The 20 px marker covers the Dam's point, while 20 px to the right lies outside the
        // marker and inside the circle's 30 px radius, so the layer is drawn under the marker.
        assertEquals(Color.MAGENTA, bitmap.getPixel(dam.x + 20, dam.y));
        map.removeGeometricLayer(circle);
        assertNotEquals(Color.MAGENTA, draw().getPixel(dam.x + 20, dam.y));
        // Only the first draw called the layer; after removal it is no longer drawn.
        assertEquals(1, draws[0]);
    }
}
