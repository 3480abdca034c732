/*
 * Base for the app tests: before each test it starts the LBS stub, and after each it runs six
 * pause rounds so replies still in flight reach the main thread. start enables GPS, optionally
 * simulates a fix, registers an orientation sensor, then builds MainActivity and keeps its decor
 * view. Every view helper searches under that decor view, so start must come first. The
 * interaction helpers click, type or touch and then run the main looper, and await polls a
 * TextView for up to 200 pauses.
 */
package com.obsatro.mapcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.LbsStub;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.mapcode.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity against the LBS stub as RunApp does, and acts on it as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppHarness {
    /**
     * The same position RunApp simulates.
     */
    static final double LAT = 52.376514, LON = 4.908542;
    static final String STATION = "Stationsplein, 1012 AB Amsterdam, Netherlands";
    /**
     * Key under which MapPageTest expects the activity's preferences to hold the selected
     * territory's code.
     */
    static final String KEY = "lastcCodeSelected";
    MainActivity activity;
    View decor;

    @Before
    public void startStub() throws Exception {
        LbsStub.start();
    }

    @After
    public void letRepliesLand() throws Exception {
        // Six rounds, about 300 ms of real time and 600 ms of looper time.
        for (int i = 0; i < 6; i++) pause();
    }

    /** Starts the app, with a GPS fix at {lat, lon} when given, and a compass. */
    void start(double... fix) {
        // GPS is on before the activity is built; a fix is simulated only when exactly two values
        // are passed.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (fix.length == 2) gps(fix[0], fix[1]);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Added so the activity can find an orientation sensor; MapPageTest sends compass events
        // through it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // setup drives the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        decor = activity.getWindow().getDecorView();
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void gps(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Delivers the fix through the shadow LocationManager, as if the GPS provider reported it.
        shadowOf(locations()).simulateLocation(here);
    }

    <T extends View> T view(int id) {
        return decor.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    TTMapView map() {
        // The map view is the first child of the mp_cnt_map container.
        return (TTMapView) ((ViewGroup) view(R.id.mp_cnt_map)).getChildAt(0);
    }

    SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    static void idle(long ms) {
        // Advances Robolectric's simulated clock by ms and runs the main-looper tasks that come
        // due; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Gives worker threads time, then lets their replies reach the main thread. */
    static void pause() throws InterruptedException {
        Thread.sleep(50);
        idle(100);
    }

    void tap(int id) {
        view(id).performClick();
        // idle(0) runs tasks already due, such as those posted by the click.
        idle(0);
    }

    /** Taps the action bar tab with this label. */
    void tab(String label) {
        View tab = find(decor, label);
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        idle(0);
    }

    private static View find(View view, String label) {
        // Depth first, children in order; returns the first TextView whose text equals the label,
        // or null.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the query into the search field and presses ENTER. */
    void search(String query) {
        EditText field = view(R.id.searchText);
        field.setText(query);
        // Sends only a key-down ENTER event, with no matching key-up.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits up to 10 s for the view to show the text; returns what it shows. */
    String await(int id, String expected) throws InterruptedException {
        // 200 pauses of 100 ms looper time each make the 10 s; the current text is returned either
        // way, leaving the assert to the caller.
        for (int i = 0; i < 200 && !expected.equals(text(id)); i++) pause();
        return text(id);
    }

    static void touch(View view, int action, long down, long at, float x, float y) {
        // down is when the gesture began and at is this event's time, both in uptime millis; the
        // last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void assertGeo(Intent intent, double lat, double lon) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo", intent.getData().getScheme());
        // The scheme-specific part of a geo URI reads lat,lon; each value is compared to 1e-4
        // degrees.
        String[] point = intent.getData().getSchemeSpecificPart().split(",");
        assertEquals(lat, Double.parseDouble(point[0]), 1e-4);
        assertEquals(lon, Double.parseDouble(point[1]), 1e-4);
    }
}
