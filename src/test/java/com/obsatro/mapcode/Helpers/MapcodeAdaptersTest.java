/*
 * Checks the app's mapcode adapters MapCoder, Ccoder and MapcodeTerritories by building the
 * expected answers with the mapcode library's MapcodeCodec and Territory. Codes are compared as
 * ordered lists of mapcode/territory-code entries made by entry. The tests cover which codes
 * master_encode returns under its three flags, the microdegree point from master_decode, and
 * lookups between territory codes, ISO names and full names.
 */
package com.obsatro.mapcode.Helpers;

import com.mapcode.Mapcode;
import com.mapcode.MapcodeCodec;
import com.mapcode.Territory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The adapters' rules, checked against the mapcode library itself. */
@RunWith(RobolectricTestRunner.class)
public class MapcodeAdaptersTest {
    private static final double LAT = 52.376514, LON = 4.908542;     // NLD 49.4V
    private static final double NY_LAT = 40.748441, NY_LON = -73.985664; // US-NJ, US-NY, USA
    private static final int NLD = Territory.NLD.getTerritoryCode(), AAA = Territory.AAA.getTerritoryCode();
    private final MapCoder coder = new MapCoder(null);

    private static String entry(String mapcode, Territory territory) {
        // For example, code 49.4V in NLD becomes 49.4V, a slash, then NLD's numeric code.
        return mapcode + "/" + territory.getTerritoryCode();
    }

    @Test
    public void encodeAppendsOrStartsAnew() {
        List<String> dutch = new ArrayList<String>();
        for (Mapcode code : MapcodeCodec.encode(LAT, LON, Territory.NLD)) {
            dutch.add(entry(code.getMapcode(), Territory.NLD));
        }
        // With NLD and all flags false, the result is exactly the library's NLD mapcodes, in the
        // library's order.
        assertEquals(dutch, coder.master_encode(LAT, LON, NLD, false, false, false));
        String international = entry(MapcodeCodec.encodeToInternational(LAT, LON).getMapcode(), Territory.AAA);
        List<String> both = new ArrayList<String>(dutch);
        both.add(international);
        // For this Dutch point, the first flag adds its NLD codes ahead of the international one;
        // without it only the international code is returned.
        assertEquals(both, coder.master_encode(LAT, LON, AAA, true, false, false));
        assertEquals(Collections.singletonList(international), coder.master_encode(LAT, LON, AAA, false, false, false));
    }

    @Test
    public void shortestOnlyKeepsEachTerritorysShortestEverywhereOrInOne() throws Exception {
        List<String> shortest = new ArrayList<String>();
        for (Mapcode code : MapcodeCodec.encode(NY_LAT, NY_LON)) {
            Territory territory = code.getTerritory();
            String entry = entry(MapcodeCodec.encodeToShortest(NY_LAT, NY_LON, territory).getMapcode(), territory);
            // encode can list a territory several times, so each territory's shortest code is
            // added once, giving four entries here.
            if (!shortest.contains(entry)) shortest.add(entry);
        }
        assertEquals(4, shortest.size());
        // With the last two flags set, the NLD argument does not limit the result: each
        // territory's shortest code is listed.
        assertEquals(shortest, coder.master_encode(NY_LAT, NY_LON, NLD, false, true, true));
        String usa = entry(MapcodeCodec.encodeToShortest(NY_LAT, NY_LON, Territory.USA).getMapcode(), Territory.USA);
        // With only the middle flag, only the given territory's shortest code is returned.
        assertEquals(Collections.singletonList(usa),
                coder.master_encode(NY_LAT, NY_LON, Territory.USA.getTerritoryCode(), false, true, false));
    }

    @Test
    public void decodeGivesMicrodegreesOrAnUndefinedPoint() {
        Point point = coder.master_decode("49.4V", NLD);
        assertTrue(point.isDefined());
        // Microdegrees: 4.908542 degrees times one million is 4908542; x holds longitude and y
        // latitude.
        assertEquals(4908542, point.x);
        assertEquals(52376514, point.y);
        // An unreadable code and a null code both give an undefined point, not an exception.
        assertFalse(coder.master_decode("ZZ.ZZ", NLD).isDefined());
        assertFalse(coder.master_decode(null, NLD).isDefined());
    }

    @Test
    public void territoryCodesAndNames() throws Exception {
        assertEquals(AAA, Ccoder.max_ccode());
        // The second argument picks the form: 0 gives US-CA, 2 drops the parent prefix and gives
        // CA.
        assertEquals("AAA", Ccoder.ccode2iso(AAA, 2));
        assertEquals("International", MapcodeTerritories.fullname(AAA, false));
        assertEquals("International / Worldwide / Earth", MapcodeTerritories.fullname(AAA, true));
        int california = Territory.fromString("US-CA").getTerritoryCode();
        assertEquals("US-CA", Ccoder.ccode2iso(california, 0));
        assertEquals("CA", Ccoder.ccode2iso(california, 2));
        assertEquals(NLD, Ccoder.iso2ccode("NLD", 0));
        // The second argument is a parent territory, used to resolve a bare subdivision such as
        // CA; an unknown name gives a negative value.
        assertEquals(california, Ccoder.iso2ccode("CA", Territory.USA.getTerritoryCode()));
        assertTrue(Ccoder.iso2ccode("XYZ", 0) < 0);
    }
}
