/*
 * Drives MainActivity through AppHarness as a user would and checks the map page. It covers the
 * splash screen's timing, tab switching, tile caching, the zoom limits and gestures, the mapcodes
 * shown for the map centre and the territory kept in the preferences, and the location chevron
 * turning with the compass. Time mostly runs on Robolectric's looper clock, advanced with idle, so
 * delays near three seconds or one second are checked within a few milliseconds. Real sleeps,
 * through pause, are added only where tile replies from the stub are awaited.
 */
package com.obsatro.mapcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapcode.MapcodeCodec;
import com.mapcode.Territory;
import com.obsatro.lbs.sdk.TTCache;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.TTMarker;
import com.obsatro.lbs.sdk.util.Coordinates;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapPageTest extends AppHarness {

    @Test
    public void opensOnTheMapLosesTheSplashAndSwitchesPages() {
        // The splash is timed from this moment, so the idle brings the clock to 10 ms before 3 s,
        // whatever start itself used.
        long started = SystemClock.uptimeMillis();
        start();
        assertTrue(view(R.id.mp_cnt_map).isShown());
        assertFalse(view(R.id.searchText).isShown());
        idle(started + 2990 - SystemClock.uptimeMillis());
        assertEquals(View.VISIBLE, view(R.id.splashscreen).getVisibility());
        // 800 ms more covers the fade, after which the splash is gone.
        idle(800);
        assertEquals(View.GONE, view(R.id.splashscreen).getVisibility());
        tab("Search");
        assertTrue(view(R.id.searchText).isShown());
        assertFalse(view(R.id.mp_cnt_map).isShown());
        tab("Map");
        assertTrue(view(R.id.mp_cnt_map).isShown());
        assertFalse(view(R.id.searchText).isShown());
    }

    @Test
    public void tapOnTheSplashFadesItAtOnce() {
        long started = SystemClock.uptimeMillis();
        start();
        // A tap starts the fade at once: still visible now, gone 800 ms later, well before the 3 s
        // mark.
        view(R.id.splashscreen).performClick();
        assertEquals(View.VISIBLE, view(R.id.splashscreen).getVisibility());
        idle(800);
        assertEquals(View.GONE, view(R.id.splashscreen).getVisibility());
        assertTrue(SystemClock.uptimeMillis() - started < 3000);
    }

    @Test
    public void mapCachesItsTilesAndZooms() throws Exception {
        start();
        TTMapView map = map();
        Coordinates centre = map.getMapCenter();
        Point tile = map.getTile(centre.latitude, centre.longitude);
        // Robolectric draws nothing by itself, so the loop draws the screen to make the map
        // request its tiles, until the centre tile is in the cache.
        String name = TTCache.getName(tile.x, tile.y, map.getZoom());
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && TTCache.getTile(activity, name) == null; i++) {
            decor.draw(new Canvas(screen));
            pause();
        }
        assertNotNull(TTCache.getTile(activity, name));
        tap(R.id.zoomIn);
        // The app opens at zoom 4, so one step in gives 5 and one out returns to 4.
        assertEquals(5, map.getZoom());
        tap(R.id.zoomOut);
        assertEquals(4, map.getZoom());
    }

    @Test
    public void zoomStopsAtLevels3And18() {
        start();
        // From level 4, three steps out would reach 1 but stop at 3; twenty steps in stop at 18.
        for (int i = 0; i < 3; i++) tap(R.id.zoomOut);
        assertEquals(3, map().getZoom());
        for (int i = 0; i < 20; i++) tap(R.id.zoomIn);
        assertEquals(18, map().getZoom());
    }

    @Test
    public void dragPansFlingGlidesFurtherDoubleTapZoomsIn() {
        start();
        TTMapView map = map();
        // Centre of the map view in pixels, the reference for where the old centre appears after
        // each gesture.
        int x = map.getWidth() / 2, y = map.getHeight() / 2;
        // A slow drag: the old centre follows the finger.
        Coordinates before = map.getMapCenter();
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(map, MotionEvent.ACTION_MOVE, t, t + 100, 200, 150);
        // The up comes 900 ms after the last move, so no glide follows and the map moves exactly
        // by the finger's 100 by 50 px.
        touch(map, MotionEvent.ACTION_UP, t, t + 1000, 200, 150);
        assertEquals(new Point(x + 100, y + 50), map.toScreenPoisition(before));

        // A fast 150 px swipe glides on; its frames post each other, so the clock is stepped here.
        before = map.getMapCenter();
        t = SystemClock.uptimeMillis();
        // Four events 10 ms apart, x from 300 to 150 at y 300: a 150 px swipe left in 30 ms.
        for (int i = 0; i <= 3; i++) {
            touch(map, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, t, t + 10 * i, 300 - 50 * i, 300);
        }
        // 300 frames of 16 ms, about 4.8 s, each running one posted task; the glide must carry the
        // old centre more than 100 px past the swipe.
        for (int i = 0; i < 300; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(map.toScreenPoisition(before).x < x - 150 - 100);

        // A double tap 64 px right of the centre: one level in, centred on the tapped spot.
        before = map.getMapCenter();
        t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, t, t, x + 64, y);
        touch(map, MotionEvent.ACTION_UP, t, t + 50, x + 64, y);
        // A second tap 150 ms after the first, at the same spot, makes it a double tap.
        touch(map, MotionEvent.ACTION_DOWN, t + 150, t + 150, x + 64, y);
        touch(map, MotionEvent.ACTION_UP, t + 150, t + 200, x + 64, y);
        assertEquals(5, map.getZoom());
        Point old = map.toScreenPoisition(before);
        // Zooming in doubles distances, so with the tapped spot 64 px right of centre the old
        // centre ends 2 × 64 = 128 px left of it, within 2 px.
        assertEquals(x - 128, old.x, 2);
        assertEquals(y, old.y, 2);
    }

    @Test
    public void centreMapcodesShowASecondAfterTheMapStops() {
        start(LAT, LON);
        // Centres on the fix; the mapcodes wait for the map to stay still: hidden at 990 ms, shown
        // at 1010 ms.
        tap(R.id.mp_cnt_curent_location);
        idle(990);
        assertEquals(View.INVISIBLE, view(R.id.mp_cnt_iso_spinner).getVisibility());
        idle(20);
        assertEquals(View.VISIBLE, view(R.id.mp_cnt_iso_spinner).getVisibility());
        assertEquals(Arrays.asList("NLD Netherlands", "International"), items());
        assertEquals("NLD 49.4V", code().getText().toString());
        // Showing the codes already stores a territory code under KEY.
        assertEquals(112, prefs().getInt(KEY, -1));
        code().performClick();
        // Clicking the code opens a geo intent for the centre, which here is the fix.
        assertGeo(shadowOf(activity).getNextStartedActivity(), LAT, LON);
    }

    @Test
    public void pickedTerritoryIsRememberedButInternationalIsNot() {
        // The point MapcodeAdaptersTest uses, which has codes in NY, NJ and USA.
        start(40.748441, -73.985664);
        tap(R.id.mp_cnt_curent_location);
        idle(1100);
        List<String> items = items();
        assertTrue(items.containsAll(Arrays.asList("NY New York", "NJ New Jersey", "USA USA")));
        assertEquals("International", items.get(items.size() - 1));
        // The reference for checking that picking International leaves the stored value unchanged.
        int first = prefs().getInt(KEY, -1);
        Spinner spinner = view(R.id.mp_iso_spinner);
        // International is the last item; selecting it shows the international code for the
        // centre.
        spinner.setSelection(items.size() - 1);
        idle(10);
        Coordinates c = map().getMapCenter();
        assertEquals(MapcodeCodec.encodeToInternational(c.latitude, c.longitude).getMapcode(), code().getText().toString());
        assertEquals(first, prefs().getInt(KEY, -1));
        spinner.setSelection(items.indexOf("USA USA"));
        idle(10);
        assertEquals(Territory.USA.getTerritoryCode(), prefs().getInt(KEY, -1));

        long t = SystemClock.uptimeMillis();
        // A 30 px drag hides the spinner at once; after the one-second wait the code comes back
        // for the new centre with USA still selected.
        touch(map(), MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(map(), MotionEvent.ACTION_MOVE, t, t + 100, 130, 100);
        touch(map(), MotionEvent.ACTION_UP, t, t + 1000, 130, 100);
        assertEquals(View.INVISIBLE, view(R.id.mp_cnt_iso_spinner).getVisibility());
        idle(1100);
        assertEquals("USA USA", spinner.getSelectedItem().toString());
        c = map().getMapCenter();
        assertEquals("USA " + MapcodeCodec.encode(c.latitude, c.longitude, Territory.USA).get(0).getMapcode(),
                code().getText().toString());
    }

    @Test
    public void myLocationShowsTheChevronCentresOnItAndFollowsTheCompass() {
        start(LAT, LON);
        TTMapView map = map();
        ArrayList<TTMarker> markers = new ArrayList<TTMarker>();
        map.populateArrayOfMarkers(markers, TTMarker.LOCATION);
        TTMarker chevron = markers.get(0);
        assertEquals(LAT, chevron.getLocation().latitude, 1e-9);
        assertEquals(LON, chevron.getLocation().longitude, 1e-9);
        tap(R.id.mp_cnt_curent_location);
        assertEquals(17, map.getZoom());
        assertEquals(LAT, map.getMapCenter().latitude, 1e-4);
        assertEquals(LON, map.getMapCenter().longitude, 1e-4);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A compass heading of 37.8 degrees, sent as the first value of an orientation event.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {37.8f, 0, 0}).build());
        final float[] turned = {0};
        // Sums the rotate calls, to read how far the chevron's drawable turns when drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float degrees) {
                turned[0] += degrees;
                super.rotate(degrees);
            }
        };
        chevron.getDrawable().setBounds(0, 0, 64, 64);
        chevron.getDrawable().draw(canvas);
        // A heading of 37.8 gives a total turn of exactly 30 degrees, so the drawn angle is not
        // the raw heading.
        assertEquals(30f, turned[0], 0f);
    }

    @Test
    public void locationButtonWaitsForAFixAndIgnoresTapsWhenCentred() {
        start();
        TTMapView map = map();
        // With no fix yet, the tap leaves the zoom at the opening 4.
        tap(R.id.mp_cnt_curent_location);
        assertEquals(4, map.getZoom());
        gps(LAT, LON);
        // Lets the app handle the simulated fix before the next tap.
        idle(0);
        tap(R.id.mp_cnt_curent_location);
        assertEquals(17, map.getZoom());
        assertEquals(LAT, map.getMapCenter().latitude, 1e-4);
        tap(R.id.zoomOut);
        tap(R.id.mp_cnt_curent_location);
        // The map stays centred on the fix after zooming out, so the tap is ignored and zoom stays
        // 16 instead of returning to 17.
        assertEquals(16, map.getZoom());
    }

    private List<String> items() {
        Spinner spinner = view(R.id.mp_iso_spinner);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i).toString());
        return items;
    }

    /** The one mapcode shown under the spinner. */
    private TextView code() {
        ViewGroup codes = view(R.id.mp_cnt_mapcodes);
        // Fails unless the container is visible and holds one row; the text view is the first
        // child of that row.
        assertEquals(View.VISIBLE, codes.getVisibility());
        assertEquals(1, codes.getChildCount());
        return (TextView) ((ViewGroup) codes.getChildAt(0)).getChildAt(0);
    }
}
