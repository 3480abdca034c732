/*
 * Tests adding, hiding, removing and tapping markers, their balloons and the clustering of close
 * markers. Markers are red 20x20 squares and balloons green views, so a drawn pixel at a marker's
 * coordinates shows which of them is on top. Listener calls are logged as strings in events, so a
 * test can check which callbacks ran and in what order.
 */
package com.obsatro.lbs.sdk;

import android.graphics.*;
import android.graphics.drawable.*;
import android.view.View;
import com.obsatro.lbs.sdk.util.*;
import org.junit.Test;
import java.util.*;
import static org.junit.Assert.*;

public class MarkersTest extends MapTestBase {

    /**
     * EAST has the Dam's latitude and lies further east, off the Dam's marker but on screen at
     * zoom 14.
     */
    static final Coordinates EAST = new Coordinates(52.3731, 4.9000);
    /**
     * JUnit makes a new instance for each test, so the log starts empty every time.
     */
    final List<String> events = new ArrayList<>();

    static Drawable square(int color) {
        PaintDrawable square = new PaintDrawable(color);
        square.setIntrinsicWidth(20);
        square.setIntrinsicHeight(20);
        return square;
    }

    /** A red marker whose listener logs its events; its balloon is a green 100x60 view, or none. */
    TTMarker marker(final String name, Coordinates at, final boolean balloon) {
        return new TTMarker(square(Color.RED), at, null, new TTMarkerListener() {
            public void markerTapEvent(TTMarker m) { events.add("tap " + name); }
            public void balloonTapEvent(TTMarker m) { events.add("balloon " + name); }
            public View onCreateBalloonView(TTMarker m) {
                // Returning null asks for no balloon; the toggle test relies on this.
                if (!balloon) return null;
                View view = new View(activity);
                view.setMinimumWidth(100);
                view.setMinimumHeight(60);
                view.setBackgroundColor(Color.GREEN);
                return view;
            }
        });
    }

    @Test
    public void addedMarkersAreDrawnUnlessHiddenOrRemoved() {
        TTMarker dam = marker("dam", DAM, false);
        map.addMarker(dam);
        assertEquals(Color.RED, pixel(DAM));
        map.hideAllMarkers();
        // Hiding keeps the marker on the map but stops it being drawn; showing draws it again.
        assertNotEquals(Color.RED, pixel(DAM));
        map.showAllMarkers();
        assertEquals(Color.RED, pixel(DAM));
        map.removeMarker(dam);
        assertNotEquals(Color.RED, pixel(DAM));
    }

    @Test
    public void tapOnMarkerOpensItsBalloonAndTapOnTheBalloonReachesItsListener() {
        TTMarker dam = marker("dam", DAM, true);
        map.addMarker(dam);
        draw();
        tap(map.toScreenPoisition(DAM));
        assertEquals(Arrays.asList("tap dam"), events);
        assertTrue(dam.isBalloonShown());
        for (int i = 0; i < 5; i++) draw(); // it fades in
        // Once shown, the balloon covers the marker's point.
        assertEquals(Color.GREEN, pixel(DAM));
        tap(map.toScreenPoisition(DAM));
        // The same spot now hits the balloon, which is reported as a balloon event, not a second
        // marker tap.
        assertEquals(Arrays.asList("tap dam", "balloon dam"), events);
    }

    @Test
    public void tapAwayFromMarkersReachesTheMapListenerWithThePlace() {
        final Coordinates[] tapped = new Coordinates[1];
        map.setListener(map.new SimpleMapListener() {
            public void onSingleTap(Coordinates c) { tapped[0] = c; }
        });
        map.addMarker(marker("dam", DAM, true));
        draw();
        tap(map.toScreenPoisition(EAST));
        // A tap on empty map reaches no marker listener, and the map listener gets the tapped
        // place within 1e-4 degrees.
        assertTrue(events.isEmpty());
        assertEquals(EAST.latitude, tapped[0].latitude, 1e-4);
        assertEquals(EAST.longitude, tapped[0].longitude, 1e-4);
    }

    @Test
    public void oneBalloonAtATimeTogglesAndANullViewShowsNone() {
        TTMarker dam = marker("dam", DAM, true), east = marker("east", EAST, false);
        dam.setBalloonOffset(new SDKUtils.PointDouble(0.5, 1.5)); // above the marker
        map.addMarker(dam);
        map.addMarker(east);
        draw();
        tap(map.toScreenPoisition(DAM));
        tap(map.toScreenPoisition(EAST));
        assertFalse(dam.isBalloonShown());
        // Tapping EAST closes the Dam's balloon, and since EAST's view is null, no balloon is
        // shown for it.
        assertFalse(east.isBalloonShown());
        tap(map.toScreenPoisition(DAM));
        assertTrue(dam.isBalloonShown());
        draw();
        tap(map.toScreenPoisition(DAM));
        // A tap on the marker with its balloon open closes it again.
        assertFalse(dam.isBalloonShown());
        // Every tap lands on a marker, because the offset moves the balloon off the marker's
        // point.
        assertEquals(Arrays.asList("tap dam", "tap east", "tap dam", "tap dam"), events);
    }

    @Test
    public void closeUserMarkersBecomeOneClusterUntilZoomedIn() {
        int orange = Color.rgb(255, 140, 0);
        // b is 0.0026 degrees east of the Dam, close enough to join a at zoom 14; far, route,
        // loner and nowhere each test a case that must stay out of the cluster.
        TTMarker a = marker("a", DAM, false), b = marker("b", new Coordinates(52.3731, 4.8948), false);
        TTMarker far = marker("far", EAST, false), route = marker("route", DAM, false);
        TTMarker loner = marker("loner", DAM, false), nowhere = marker("nowhere", null, false);
        route.setType(TTMarker.ROUTE);
        loner.setAllowToCluster(false);
        map.addMarkers(new ArrayList<>(Arrays.asList(a, nowhere, b, far, route, loner)));
        // a and b are replaced by one cluster; the route marker, the marker barred from clustering
        // and the distant one stay visible, and the one with no location is taken without failing.
        assertFalse(a.isVisible() || b.isVisible());
        assertTrue(far.isVisible() && route.isVisible() && loner.isVisible());
        Coordinates left = new Coordinates(52.3731, 4.8924); // inside the disc, left of its count
        assertEquals(orange, pixel(left));
        map.setClustering(false);
        assertTrue(a.isVisible() && b.isVisible());
        assertNotEquals(orange, pixel(left));
        map.setClustering(true);
        assertEquals(orange, pixel(left));
        // At zoom 16 the same distance is four times as many pixels as at 14, and the pair is
        // expected to split into their own markers.
        map.setMapZoom(16);
        assertTrue(a.isVisible() && b.isVisible());
        assertNotEquals(orange, pixel(left));
    }
}
