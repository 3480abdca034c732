/*
 * Tests the map's traffic layer. Switching traffic on starts a delayed fetch, and each fetch
 * replaces the list of incident markers, which are also the map's TRAFFIC markers. listen installs
 * a listener on the map from MapTestBase that supplies the road-works icon and a balloon view, and
 * logs taps into events. update switches traffic on and waits until getTrafficIncidents returns a
 * different list object, so each call expects a new fetch. incidentAt finds a marker by the exact
 * coordinates of its TrafficPoi tag.
 */
package com.obsatro.lbs.sdk;

import android.graphics.*;
import android.graphics.drawable.*;
import android.view.View;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.*;
import org.junit.Test;
import java.util.*;
import static org.junit.Assert.*;

public class TrafficTest extends MapTestBase {

    /**
     * The tests compare this drawable by identity, so the map must use this exact instance for
     * category 6.
     */
    final Drawable roadWorks = MarkersTest.square(Color.RED);
    /**
     * Filled in call order: the tapped TrafficPoi for an incident tap, the string balloon for a
     * balloon tap.
     */
    final List<Object> events = new ArrayList<>();

    /** Road works get the caller's icon; taps and balloons of incidents are logged. */
    void listen() {
        map.setListener(map.new SimpleMapListener() {
            // Null for other categories leaves the icon to the map; the first test expects bitmaps
            // for those.
            public Drawable trafficIconCallBack(TrafficPoi poi) { return poi.iconCategory == 6 ? roadWorks : null; }
            public void trafficIncidentTap(TrafficPoi poi) { events.add(poi); }
            public void trafficBalloonTap(TrafficPoi poi) { events.add("balloon"); }
            public View trafficBalloonCallback(TrafficPoi poi, SDKUtils.PointDouble offset) {
                View view = new View(activity);
                // The 80 by 40 minimum size gives the balloon an area to hit; the tap test expects
                // a second tap at the marker's point to land on it.
                view.setMinimumWidth(80);
                view.setMinimumHeight(40);
                return view;
            }
        });
    }

    void update() throws InterruptedException {
        // Kept to compare identity, not contents; before the first fetch it may be null.
        final ArrayList<TTMarker> before = map.getTrafficIncidents();
        map.setTraffic(true);
        // Advances the main looper past the delay that the first test shows has not run out after
        // 410 ms of looper time.
        idle(600);
        assertTrue(until(() -> map.getTrafficIncidents() != before));
    }

    TTMarker incidentAt(double lat, double lon) {
        for (TTMarker m : map.getTrafficIncidents()) {
            TrafficPoi poi = (TrafficPoi) m.getTag();
            // Compares with ==, so the arguments must equal the incident's coordinates exactly;
            // with no match the method returns null.
            if (poi.coordinates.latitude == lat && poi.coordinates.longitude == lon) return m;
        }
        return null;
    }

    @Test
    public void trafficUpdatesStartAfterHalfASecondAndShowTheModelIdAndTheVisibleIncidents() throws Exception {
        listen();
        map.setTraffic(true);
        // 410 ms of looper time and a real 300 ms sleep must still leave no model id and no
        // incidents.
        idle(400);
        Thread.sleep(300);
        idle(10);
        assertEquals(-1, TTMapView.getCurrentTMI());
        assertNull(map.getTrafficIncidents());
        update();
        assertNotEquals(-1, TTMapView.getCurrentTMI());
        assertEquals(5, map.getTrafficIncidents().size());
        ArrayList<TTMarker> shown = new ArrayList<>();
        // List equality shows the incidents are exactly the map's traffic markers, in the same
        // order.
        map.populateArrayOfMarkers(shown, TTMarker.TRAFFIC);
        assertEquals(map.getTrafficIncidents(), shown);
        TTMarker jam = incidentAt(52.37, 4.89), stack = incidentAt(52.376, 4.905), works = incidentAt(52.38, 4.87);
        TrafficPoi poi = (TrafficPoi) stack.getTag();
        // The stack point is a cluster; its icon is 28 px wide against 24 for the single jam.
        assertTrue(poi.iconCategory == 1 && poi.trafficType == 2 && poi.isCluster());
        assertEquals(24, ((BitmapDrawable) jam.getDrawable()).getBitmap().getWidth());
        assertEquals(28, ((BitmapDrawable) stack.getDrawable()).getBitmap().getWidth());
        assertSame(roadWorks, works.getDrawable());
        update(); // the next update replaces them
        // Reusing shown here and below expects populateArrayOfMarkers to replace its contents, not
        // append.
        map.populateArrayOfMarkers(shown, TTMarker.TRAFFIC);
        assertEquals(map.getTrafficIncidents(), shown);
        // The jam marker of the first update is gone, so each update makes new marker objects.
        assertFalse(shown.contains(jam));
        map.setTraffic(true); // an update is pending when traffic goes off
        map.setTraffic(false);
        // Waits past the pending update's delay, so that update has had its chance to bring
        // markers back after traffic went off.
        idle(600);
        Thread.sleep(300);
        idle(10);
        map.populateArrayOfMarkers(shown, TTMarker.TRAFFIC);
        assertTrue(shown.isEmpty());
    }

    @Test
    public void iconsFallBackFromAssetsToTheDefaultOne() {
        TrafficPoi unknown = new TrafficPoi();
        unknown.iconCategory = 12;
        unknown.trafficType = 1;
        // A category with no icon in the resources gives null, after which the default icon is the
        // fallback.
        assertNull(map.getTrafficViewFromResources(unknown));
        Drawable icon = map.getDefaultTrafficIcon(activity, false);
        assertEquals(Color.YELLOW, ((PaintDrawable) icon).getPaint().getColor());
        assertEquals(30, icon.getIntrinsicWidth());
        assertEquals(30, icon.getIntrinsicHeight());
    }

    @Test
    public void tapsOnAnIncidentAndItsBalloonReachTheMapListener() throws Exception {
        listen();
        update();
        TTMarker jam = incidentAt(52.37, 4.89);
        // The map is drawn before each tap: first for the marker, then again for the balloon the
        // first tap opened.
        draw();
        Point at = map.toScreenPoisition(jam.getLocation());
        // Both taps go to this point: the first hits the marker and opens its balloon, the second
        // lands on the balloon.
        tap(at);
        assertEquals(1, events.size());
        // The listener stores the TrafficPoi it gets, which must be the same object tagged on the
        // marker.
        assertSame(jam.getTag(), events.get(0));
        assertTrue(jam.isBalloonShown());
        draw();
        tap(at);
        assertEquals("balloon", events.get(1));
    }

    @Test
    public void trafficTilesOfTheModelAreDrawnOverTheMap() throws Exception {
        update();
        // Tile indexes times 256 minus the screen origin's pixel give screen coordinates; for
        // example tile.x 8 and origin.x 1900 give x = 2048 + 128 - 1900 = 276.
        Point tile = map.getTile(DAM.latitude, DAM.longitude), origin = map.getMapPosition();
        // a traffic tile has a red band in its rows 200 to 207
        final int x = tile.x * 256 + 128 - origin.x, y = tile.y * 256 + 204 - origin.y;
        // Each check draws afresh, so a tile that arrives later still shows up.
        assertTrue("no traffic tile drawn", until(() -> Color.red(draw().getPixel(x, y)) > 200 && Color.green(draw().getPixel(x, y)) < 100));
    }
}
