/*
 * Robolectric tests of the search page: a query typed as a mapcode, as coordinates or as an
 * address must fill the geocode, mapcode and coordinates labels. Further tests tap the
 * show-in-map, alternatives and launch buttons and follow the intents they start. The last test
 * checks that the map centre fills the page. `find` opens the app only on its first call in a
 * test, so later calls search on the same page and see state left by earlier results. `await` is
 * given the text it waits for, and its return value is then compared with that text.
 */
package com.obsatro.mapcode;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapcode.Mapcode;
import com.mapcode.MapcodeCodec;
import com.mapcode.Territory;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.mapcode.ui.AlternativesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchPageTest extends AppHarness {
    static final String DAM = "Dam, 1012 NP Amsterdam, Netherlands";

    /** Searches on the search page, starting the app first if needed. */
    void find(String query) {
        // A second `find` in one test skips `start`, which lets tests check what the page keeps
        // between searches, such as the territory used for "2P.64" below.
        if (activity == null) {
            start();
            tab("Search");
        }
        search(query);
    }

    void assertCoordinates(double lat, double lon) {
        String shown = text(R.id.coordinates_label);
        // The pattern accepts only the form "(52.376514 , 4.908542)", with optional minus signs,
        // so a wrong format fails here with the shown text rather than in `parseDouble`.
        assertTrue("coordinates shown: '" + shown + "'", shown.matches("\\(-?[\\d.]+ , -?[\\d.]+\\)"));
        // This drops the brackets and splits "52.376514 , 4.908542" into its two numbers, each
        // compared within 1e-5 degrees.
        String[] point = shown.substring(1, shown.length() - 1).split(" , ");
        assertEquals(lat, Double.parseDouble(point[0]), 1e-5);
        assertEquals(lon, Double.parseDouble(point[1]), 1e-5);
    }

    @Test
    public void mapcodeWithTerritoryThenWithoutShowsPointAddressAndCode() throws Exception {
        find("NLD 49.4V");
        assertEquals(STATION, await(R.id.resultGeocode, STATION));
        assertEquals("NLD 49.4V", await(R.id.mapCode, "NLD 49.4V"));
        assertCoordinates(LAT, LON);
        // The code has no territory, yet "NLD 2P.64" is expected, so the page resolves it in the
        // territory of the previous result.
        find("2P.64");
        assertEquals(DAM, await(R.id.resultGeocode, DAM));
        assertEquals("NLD 2P.64", await(R.id.mapCode, "NLD 2P.64"));
        assertCoordinates(52.373094, 4.892218);
    }

    @Test
    public void codesThatDoNotDecodeShowResultUndefined() throws Exception {
        find("NLD ZZ.ZZ");
        String undefined = activity.getString(R.string.result_undefined);
        // This reads the label without `await`, so the undefined text must be shown as soon as the
        // search returns.
        assertEquals(undefined, text(R.id.resultGeocode));
        // A valid result in between proves that the undefined label at the next check comes from
        // "XYZ 49.4V" and is not left over from "ZZ.ZZ".
        find("NLD 49.4V");
        assertEquals(STATION, await(R.id.resultGeocode, STATION));
        find("XYZ 49.4V");
        assertEquals(undefined, text(R.id.resultGeocode));
    }

    @Test
    public void coordinatesShowPointAddressAndCode() throws Exception {
        find("52.376514,4.908542");
        assertEquals(STATION, await(R.id.resultGeocode, STATION));
        assertEquals("NLD 49.4V", await(R.id.mapCode, "NLD 49.4V"));
        assertCoordinates(LAT, LON);
    }

    @Test
    public void coordinatesOutsideTheRememberedTerritoryGetTheirOwnCode() throws Exception {
        find("NLD 49.4V");
        await(R.id.mapCode, "NLD 49.4V");
        // The Berlin point follows an NLD result, and the DEU code expected here shows that the
        // kept territory does not override the point's own country.
        find("52.516275,13.377704");
        String berlin = "Pariser Platz, 10117 Berlin, Germany";
        assertEquals(berlin, await(R.id.resultGeocode, berlin));
        assertEquals("DEU 7J.LF", await(R.id.mapCode, "DEU 7J.LF"));
    }

    @Test
    public void addressShowsSearchingThenThePlaceAndItsCode() throws Exception {
        find("Dam Amsterdam");
        // This is read without waiting, so "searching" must be set before the address lookup
        // answers.
        assertEquals(activity.getString(R.string.searching), text(R.id.resultGeocode));
        assertEquals(DAM, await(R.id.resultGeocode, DAM));
        assertEquals("NLD 2P.64", text(R.id.mapCode));
    }

    @Test
    public void unknownAddressIsNotFound() throws Exception {
        find("Atlantis");
        String notFound = activity.getString(R.string.notfound);
        assertEquals(notFound, await(R.id.resultGeocode, notFound));
    }

    @Test
    public void showInMapCentresTheMapOnTheResultAtZoom16() throws Exception {
        find("NLD 49.4V");
        await(R.id.mapCode, "NLD 49.4V");
        tap(R.id.showInMap);
        assertTrue(view(R.id.mp_cnt_map).isShown());
        assertFalse(view(R.id.searchText).isShown());
        TTMapView map = map();
        assertEquals(16, map.getZoom());
        // The map centre is checked within 1e-4 degrees, looser than the 1e-5 of the label.
        assertEquals(LAT, map.getMapCenter().latitude, 1e-4);
        assertEquals(LON, map.getMapCenter().longitude, 1e-4);
    }

    @Test
    public void alternativesListEveryMapcodeOfTheResult() throws Exception {
        find("NLD 49.4V");
        await(R.id.mapCode, "NLD 49.4V");
        tap(R.id.alternatives);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlternativesActivity.class.getName(), intent.getComponent().getClassName());
        // The test builds the alternatives activity from the captured intent, because
        // `getNextStartedActivity` only records the intent and does not run the activity.
        ViewGroup list = (ViewGroup) Robolectric.buildActivity(AlternativesActivity.class, intent).setup().get()
                .findViewById(R.id.alternative_content);
        // Child 1 holds the heading, and the codes follow from child 2 onward.
        assertEquals("Alternatives for : 49.4V", ((TextView) list.getChildAt(1)).getText().toString());
        List<String> expected = new ArrayList<String>();
        // The expected list repeats the codec's order for the same point. A code in
        // `Territory.AAA` has no prefix, and any other code is prefixed with its minimal territory
        // name and a space.
        for (Mapcode code : MapcodeCodec.encode(LAT, LON)) {
            expected.add((code.getTerritory() == Territory.AAA ? ""
                    : code.getTerritory().toNameFormat(Territory.NameFormat.MINIMAL) + " ") + code.getMapcode());
        }
        List<String> shown = new ArrayList<String>();
        for (int i = 2; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i)).getText().toString().trim());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void launchSendsAGeoIntentForTheResult() throws Exception {
        find("Dam Amsterdam");
        await(R.id.resultGeocode, DAM);
        tap(R.id.launch);
        assertGeo(shadowOf(activity).getNextStartedActivity(), 52.373056, 4.892222);
    }

    @Test
    public void buttonsDoNothingBeforeAResult() {
        start();
        tab("Search");
        tap(R.id.showInMap);
        tap(R.id.alternatives);
        tap(R.id.launch);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(view(R.id.searchText).isShown());
    }

    @Test
    public void mapCentreFeedsTheSearchPageOnceTheMapStops() throws Exception {
        start(LAT, LON);
        tap(R.id.mp_cnt_curent_location);
        // `idle(1100)` lets time pass before the tab switch, because the test name says the centre
        // reaches the search page only once the map stops.
        idle(1100);
        tab("Search");
        assertEquals(STATION, await(R.id.resultGeocode, STATION));
        assertEquals("NLD 49.4V", await(R.id.mapCode, "NLD 49.4V"));
        assertCoordinates(LAT, LON);
        tap(R.id.launch);
        assertGeo(shadowOf(activity).getNextStartedActivity(), LAT, LON);
    }
}
