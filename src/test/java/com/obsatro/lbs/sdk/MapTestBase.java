/*
 * Builds the map for each test and clears static map state after it; subclasses drive the map only
 * through the helpers here. Touches are dispatched straight to the map view. Drawing renders the
 * view into a fresh bitmap so that pixels can be read at screen points. Idle, until and tap move
 * the paused main looper's clock so that posted work runs.
 */
package com.obsatro.lbs.sdk;

import android.app.Activity;
import android.graphics.*;
import android.os.*;
import android.view.MotionEvent;
import com.obsatro.LbsStub;
import com.obsatro.lbs.sdk.util.Coordinates;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

/** A map at the Dam, zoom 14, filling an activity of 720x1280 px; helpers to draw, wait and touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MapTestBase {

    static final Coordinates DAM = new Coordinates(52.3731, 4.8922);
    Activity activity;
    TTMapView map;

    @Before
    public void showMap() throws Exception {
        LbsStub.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new TTMapView(activity, DAM, 14);
        activity.setContentView(map);
        // Runs work posted while the activity and map were set up, so each test starts from a
        // settled map.
        idle(100);
    }

    @After
    public void resetStatics() {
        // The value is kept statically on TTMapView, so it is reset after each test to keep the
        // tests independent.
        TTMapView.setCurrentTMI(-1);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Bitmap draw() {
        // ARGB_8888 keeps exact colours, so pixels can be compared with Color constants.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    void assertCentre(double lat, double lon) {
        Assert.assertEquals(lat, map.getMapCenter().latitude, 1e-3);
        Assert.assertEquals(lon, map.getMapCenter().longitude, 1e-3);
    }

    void assertOnScreen(Iterable<Coordinates> places) {
        for (Coordinates c : places) {
            Point p = map.toScreenPoisition(c);
            // The bounds are the 720x1280 view size, written out.
            Assert.assertTrue(c + " at " + p, p.x >= 0 && p.x < 720 && p.y >= 0 && p.y < 1280);
        }
    }

    int pixel(Coordinates c) {
        Point p = map.toScreenPoisition(c);
        return draw().getPixel(p.x, p.y);
    }

    /** Draws and lets the workers and the main looper run until the condition holds, 15 s at most. */
    boolean until(BooleanSupplier condition) throws InterruptedException {
        // Each round draws, sleeps 50 ms of real time so worker threads can progress, then runs
        // 100 ms of looper time for what they posted.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            draw();
            Thread.sleep(50);
            idle(100);
        }
        // Checked once more, so the result reflects the last round even when the loop ran out.
        return condition.getAsBoolean();
    }

    void touch(int action, float... xy) {
        // xy holds one x, y pair for each pointer, and pointer ids follow their order, 0 to n - 1.
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the looper's current uptime, so the gesture code sees
        // the events at the fake clock's time.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A single tap; the looper then runs past the double-tap timeout. */
    void tap(Point p) {
        touch(ACTION_DOWN, p.x, p.y);
        touch(ACTION_UP, p.x, p.y);
        idle(400);
    }
}
