package com.obsatro.mapcode.Helpers;

import android.content.Context;

import com.mapcode.Mapcode;
import com.mapcode.MapcodeCodec;
import com.mapcode.Territory;
import com.mapcode.UnknownMapcodeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes points into "mapcode/ccode" entries and decodes mapcodes, over the mapcode library.
 */
public class MapCoder {

	private final ArrayList<String> results = new ArrayList<String>();

	public MapCoder(Context context) {
	}

	/**
	 * Encodes the point in the territory ccode, or in every territory when everyTerritory is set.
	 * With append the codes are added to those of the calls before; without, the list starts
	 * anew. With shortestOnly only the shortest code of each territory is kept (the library lists
	 * each territory's codes shortest first).
	 *
	 * @return a copy of the list so far.
	 */
	public ArrayList<String> master_encode(double lat, double lon, int ccode, boolean append,
			boolean shortestOnly, boolean everyTerritory) {
		if (!append) {
			results.clear();
		}
		List<Mapcode> codes = everyTerritory ? MapcodeCodec.encode(lat, lon)
				: MapcodeCodec.encode(lat, lon, Territory.fromTerritoryCode(ccode));
		Territory previous = null;
		for (Mapcode code : codes) {
			if (!shortestOnly || code.getTerritory() != previous) {
				results.add(code.getMapcode() + "/" + code.getTerritory().getTerritoryCode());
			}
			previous = code.getTerritory();
		}
		return new ArrayList<String>(results);
	}

	/**
	 * Decodes a mapcode read in the territory ccode into x = longitude and y = latitude in
	 * millionths of a degree; an undefined Point when it is no mapcode there.
	 */
	public Point master_decode(String mapcode, int ccode) {
		try {
			com.mapcode.Point point = MapcodeCodec.decode(mapcode, Territory.fromTerritoryCode(ccode));
			return new Point(point.getLonMicroDeg(), point.getLatMicroDeg());
		} catch (UnknownMapcodeException e) {
			return new Point();
		} catch (IllegalArgumentException e) {
			return new Point();
		}
	}
}
