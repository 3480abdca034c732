/*
 * Checks that forward and reverse geocoding deliver their results through the listener, on the
 * main thread, together with the caller's object. Both listeners route into answer, which counts
 * calls and records the results, the object and the thread. awaitAnswer pumps the main looper
 * until the first call arrives, then asserts on what answer stored. Each test issues one request
 * and compares the results with the stub's fixed replies.
 */
package com.obsatro.lbs.sdk.geolocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obsatro.LbsStub;
import com.obsatro.lbs.sdk.util.Coordinates;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geocoding against the LBS stub; a failed request is covered by LBSOperationTest. */
@RunWith(RobolectricTestRunner.class)
public class GeocoderTest {

    /**
     * A bare Object, so assertSame proves the listener got this very instance back.
     */
    private final Object tag = new Object();
    private int calls;
    private Vector<?> results;
    private Object obj;
    private boolean onMain;

    /**
     * Both listener types share answer, so the same checks apply to either.
     */
    private final GeocodeListener geocodeListener = this::answer;
    private final ReverseGeocodeListener reverseListener = this::answer;

    @Before
    public void setUp() throws Exception {
        LbsStub.start();
    }

    private void answer(Vector<?> results, Object obj) {
        calls++;
        this.results = results;
        this.obj = obj;
        // Recorded inside the call, since the asserts later run on the test thread.
        onMain = Looper.myLooper() == Looper.getMainLooper();
    }

    /** Waits for the listener, then checks it ran once, on the main thread, with the caller's object. */
    private void awaitAnswer() throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep plus a looper idle, about 10 s of real time; the idle
        // runs listener calls posted to the main looper.
        for (int i = 0; i < 500 && calls == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one call must have arrived by the time the wait ended.
        assertEquals(1, calls);
        assertTrue(onMain);
        assertSame(tag, obj);
    }

    @Test
    public void addressGivesItsPlacesBestFirst() throws Exception {
        Geocoder.geocode("Amsterdam, Netherlands", null, geocodeListener, tag);
        awaitAnswer();
        assertEquals(5, results.size());
        // The first of the five places is taken as the best match; its coordinates are checked to
        // 1e-9 degrees.
        GeocodeData dam = (GeocodeData) results.get(0);
        assertEquals("Dam, 1012 NP Amsterdam, Netherlands", dam.formattedAddress);
        assertEquals("NLD", dam.countryISO3);
        assertEquals(52.373056, dam.latitude, 1e-9);
        assertEquals(4.892222, dam.longitude, 1e-9);
    }

    @Test
    public void unknownAddressGivesAnEmptyList() throws Exception {
        // Uses an empty options object instead of null; an unknown address still calls the
        // listener, with an empty Vector.
        Geocoder.geocode("nowhere", new GeocodeOptionalParameters(), geocodeListener, tag);
        awaitAnswer();
        assertEquals(new Vector<>(), results);
    }

    @Test
    public void pointGivesTheNearestAddress() throws Exception {
        ReverseGeocoder.reverseGeocode(new Coordinates(48.8584, 2.2945), null, reverseListener, tag);
        awaitAnswer();
        assertEquals(1, results.size());
        ReverseGeocodeData address = (ReverseGeocodeData) results.get(0);
        assertEquals("Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France", address.formattedAddress);
        assertEquals("FRA", address.countryISO3);
    }

    @Test
    public void pointNearTheMeridianIsSentInDecimals() throws Exception {
        // Greenwich: Double.toString(-0.0005) is "-5.0E-4", which the service does not read
        ReverseGeocoder.reverseGeocode(new Coordinates(51.4779, -0.0005), null, reverseListener, tag);
        awaitAnswer();
        assertNotNull("listener got null instead of the nearest address", results);
        ReverseGeocodeData address = (ReverseGeocodeData) results.get(0);
        assertEquals("Westminster, London SW1A 0AA, United Kingdom", address.formattedAddress);
    }
}
