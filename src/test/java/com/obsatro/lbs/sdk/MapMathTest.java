/*
 * Tests the map's geometry and gestures on the view that MapTestBase builds, and checks SDKUtils'
 * conversions. The tests cover zoom and centre limits, scroll bounds, fitting the view to places,
 * animation, following GPS updates, tile and pixel maths, dragging, the tile cache and two-finger
 * rotation. Each test works through the touch, draw and idle helpers of the base class and then
 * reads the result from the map's centre, its screen positions or drawn pixels.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.graphics.*;
import android.location.*;
import android.os.*;
import com.obsatro.lbs.sdk.util.*;
import org.junit.Test;
import org.robolectric.shadows.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MapMathTest extends MapTestBase {

    /**
     * NW lies north and west of SE, so the two span a box whose middle is (52.37, 4.90): (52.40 +
     * 52.34) / 2 and (4.85 + 4.95) / 2.
     */
    static final Coordinates EAST = MarkersTest.EAST, NW = new Coordinates(52.40, 4.85), SE = new Coordinates(52.34, 4.95);

    @Test
    public void centreAndZoomAreKeptAndClampedToTheLimits() {
        // At start the Dam is the centre, and the centre falls at the middle of the 720x1280 view.
        assertCentre(DAM.latitude, DAM.longitude);
        assertEquals(new Point(360, 640), map.toScreenPoisition(map.getMapCenter()));
        map.setMapCenter(52.0, 5.0);
        assertCentre(52.0, 5.0);
        // Out-of-range zooms are clamped, not rejected: 30 gives 18 and 0 gives 3 until other
        // limits are set, and clamping leaves the centre where it was.
        map.setMapZoom(30);
        assertEquals(18, map.getZoom());
        assertCentre(52.0, 5.0);
        map.setMapZoom(0);
        assertEquals(3, map.getZoom());
        map.setMinMaxZoomLevels(5, 12);
        map.setMapZoom(15);
        assertEquals(12, map.getZoom());
        map.setMapZoom(4);
        assertEquals(5, map.getZoom());
    }

    @Test
    public void mapPositionStopsAtTheWorldsEdges() {
        map.setMapZoom(3); // the world is 2048 px wide
        // Negative positions are expected to stop at 0 and large ones at the world size less 360
        // by 640, half the view: 2048 - 360 = 1688 and 2048 - 640 = 1408.
        map.setMapPosition(-500, -500);
        assertEquals(new Point(0, 0), map.getMapPosition());
        map.setMapPosition(5000, 5000);
        assertEquals(new Point(2048 - 360, 2048 - 640), map.getMapPosition());
    }

    @Test
    public void fittingToMarkersOrCoordinatesShowsThemAroundTheMiddle() {
        List<TTMarker> markers = Arrays.asList(new TTMarker(null, SE, null),
                new TTMarker(null, new Coordinates(52.37, 4.90), null), new TTMarker(null, NW, null));
        // The middle marker sits at the box's centre, and fitting is expected to centre on that
        // point with both corners on screen.
        map.adjustMapToMarkers(markers);
        assertCentre(52.37, 4.90);
        assertOnScreen(Arrays.asList(NW, SE));
        // An empty marker list and a null second coordinate each leave the view as it was, so the
        // centre stays at (52.37, 4.90).
        map.adjustMapToMarkers(Collections.<TTMarker>emptyList());
        map.adjustMapToCoordinates(DAM, null);
        assertCentre(52.37, 4.90);
        // A box of a single point zooms in as far as allowed, 18, and centres on that point.
        map.adjustMapToCoordinates(DAM, DAM);
        assertEquals(18, map.getZoom());
        assertCentre(DAM.latitude, DAM.longitude);
    }

    @Test
    public void animateToArrivesAfterTheAnimation() throws Exception {
        Field handler = TTMapView.class.getDeclaredField("handler"); // as before any tile has arrived
        handler.setAccessible(true);
        // The field is static, so set is given a null instance.
        handler.set(null, null);
        map.animateTo(52.38, 4.90);
        // animateTo does not move the map at once; the centre is still the Dam until posted steps
        // run.
        assertCentre(DAM.latitude, DAM.longitude);
        for (int i = 0; i < 100; i++) { // it posts itself with no delay, so step the clock
            // 100 steps of 20 ms give 2 s of fake time, each running one posted task.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertCentre(52.38, 4.90);
    }

    @Test
    public void followMeCentresTheMapOnLocationUpdates() {
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Location updates reach the map only while the GPS provider is enabled in the shadow.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.setShowGPSLocation(true);
        TTMarker me = new TTMarker(null, DAM, null);
        map.setLocationMarker(me);
        map.setFollowMe(true);
        gps.simulateLocation(location(52.36, 4.91));
        // Lets the looper deliver the simulated location to the map's listener.
        idle(100);
        assertCentre(52.36, 4.91);
        map.setFollowMe(false);
        gps.simulateLocation(location(52.30, 4.80));
        idle(100);
        // With following off, the location marker still moves to the new fix, but the map stays
        // centred where it was.
        assertEquals(52.30, me.getLocation().latitude, 1e-9);
        assertCentre(52.36, 4.91);
    }

    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each call moves the fake clock 10 s first, so two locations made in a row are 10 s apart
        // in elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // what the minimum interval is checked on
        return location;
    }

    @Test
    public void metersAndTilesAgreeWithTheMap() {
        MercatorPoint dam = SDKUtils.decimalDegreesToMeters(DAM);
        MercatorPoint tile = SDKUtils.metersToTileXy(dam, 14), offset = SDKUtils.offsetOfPointInTile(dam, 14);
        Point expected = map.getTile(DAM.latitude, DAM.longitude), px = map.computePosition(DAM.latitude, DAM.longitude, 14);
        assertEquals(expected.x, tile.x, 0);
        assertEquals(expected.y, tile.y, 0);
        // A pixel's position modulo 256, divided by 256, is its fraction across its tile: x = 300
        // gives 44 / 256, about 0.17, and SDKUtils' offset must match within 0.01.
        assertEquals(px.x % 256 / 256.0, offset.x, 0.01);
        assertEquals(px.y % 256 / 256.0, offset.y, 0.01);
    }

    boolean fits(CoordinatesBox box, int zoom, Rect surface) {
        Point nw = map.computePosition(box.latitudeNorth, box.longitudeWest, zoom);
        Point se = map.computePosition(box.latitudeSouth, box.longitudeEast, zoom);
        // The box fits when its pixel width and height at that zoom are no larger than the
        // surface; equal counts as fitting.
        return se.x - nw.x <= surface.width() && se.y - nw.y <= surface.height();
    }

    @Test
    public void zoomOfABoxIsTheDeepestThatHoldsIt() {
        CoordinatesBox box = new CoordinatesBox(NW, SE);
        Rect surface = new Rect(0, 0, 720, 1280);
        int zoom = SDKUtils.calculateZoomLevelForBoundingBox(box, surface);
        // Fitting at the chosen zoom but not at the next deeper one proves it is the deepest that
        // holds the box.
        assertTrue(fits(box, zoom, surface) && !fits(box, zoom + 1, surface));
        // 360 / 2^zoom degrees span one 256 px tile
        assertEquals(0, SDKUtils.zoomFromAlignedBox(new CoordinatesBox(new Coordinates(80, -180), new Coordinates(-80, 180))));
        // The box is 0.10 degrees wide; a tile spans about 0.176 degrees at zoom 11 and 0.088 at
        // 12, so 11 is the deepest zoom at which that width fits one tile.
        assertEquals(11, SDKUtils.zoomFromAlignedBox(box));
    }

    @Test
    public void boundingBoxSpansTheGeoObjectsOrIsNullForNone() {
        // GeoReferenced is given as lambdas that each return one coordinate; the box takes the
        // largest latitude as north, the smallest longitude as west, and so on.
        List<GeoReferenced> places = Arrays.asList(() -> SE, () -> new Coordinates(52.37, 4.90), () -> NW);
        CoordinatesBox box = SDKUtils.getBoundingBoxForGeoObjects(places);
        assertEquals(NW.latitude, box.latitudeNorth, 0);
        assertEquals(NW.longitude, box.longitudeWest, 0);
        assertEquals(SE.latitude, box.latitudeSouth, 0);
        assertEquals(SE.longitude, box.longitudeEast, 0);
        assertNull(SDKUtils.getBoundingBoxForGeoObjects(Collections.<GeoReferenced>emptyList()));
    }

    /** Two fingers 200 px apart turn from upright to level around the middle, then move to where they are. */
    Point[] turn() {
        touch(ACTION_DOWN, 360, 540);
        // The second pointer's index, 1, is packed into the action above
        // ACTION_POINTER_INDEX_SHIFT; the fingers stand vertically 200 px apart around (360, 640).
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 360, 540, 360, 740);
        Point[] red = new Point[2];
        for (int i = 0; i < 2; i++) {
            // Both fingers move to a level line with the same middle and spacing, a quarter turn;
            // the second pass repeats the same coordinates.
            touch(ACTION_MOVE, 460, 640, 260, 640);
            red[i] = map.toScreenPoisition(EAST);
            // The marker must be drawn red where the map says EAST now is, so the drawing and the
            // position maths agree after each move.
            assertEquals(Color.RED, draw().getPixel(red[i].x, red[i].y));
        }
        return red;
    }

    @Test
    public void dragPansTheMapAlsoWhenTheListenerTakesTheTouch() {
        // The listener claims every touch by returning true; the drag below must still pan the
        // map.
        map.setListener(map.new SimpleMapListener() {
            public boolean onMapTouched(android.view.MotionEvent event, Point position) { return true; }
        });
        touch(ACTION_DOWN, 360, 640);
        touch(ACTION_MOVE, 360, 740);
        // The Dam started at the view's middle, (360, 640), so a 100 px downward drag puts it at
        // (360, 740).
        assertEquals(new Point(360, 740), map.toScreenPoisition(DAM));
    }

    @Test
    public void aTileTakenFromThePoolStaysInTheCache() {
        TTMapView.MemoryTileCache cache = map.new MemoryTileCache();
        for (int x = 0; x < 41; x++) cache.get(x, 0, 14, TileFetcher.MAP_TILE); // one past the 5 x 8 it holds at 720x1280
        // After the loop, the next new tile is taken from the pool; asking again must return that
        // same object, so it was also stored under its key.
        assertSame(cache.get(100, 0, 14, TileFetcher.MAP_TILE), cache.get(100, 0, 14, TileFetcher.MAP_TILE));
    }

    @Test
    public void twoFingerTurnRotatesTheMapOnlyWhenEnabled() {
        map.addMarker(new TTMarker(MarkersTest.square(Color.RED), EAST, null));
        Point start = map.toScreenPoisition(EAST);
        // With rotation off, the turn gesture leaves the marker where it started.
        assertEquals(start, turn()[1]);
        map.setRotationEnabled(true);
        Point[] turned = turn();
        assertNotEquals(start, turned[0]);
        // The second move repeats the first coordinates, so an equal position means the map turns
        // only by a change in finger angle.
        assertEquals("fingers held still keep turning the map", turned[0], turned[1]);
    }
}
