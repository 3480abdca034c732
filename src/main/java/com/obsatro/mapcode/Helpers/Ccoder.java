package com.obsatro.mapcode.Helpers;

import com.mapcode.ParentTerritory;
import com.mapcode.Territory;
import com.mapcode.UnknownTerritoryException;

/**
 * Territory codes ("ccodes") of the mapcode library: 0 to max_ccode(), the last one being the
 * international territory AAA.
 */
public class Ccoder {

	public static int max_ccode() {
		return Territory.values().length - 1;
	}

	/**
	 * The territory's code as text, in the library's name format of that index: 0 international
	 * ("US-CA"), 1 minimal unambiguous, 2 minimal ("CA").
	 */
	public static String ccode2iso(int ccode, int format) {
		return Territory.fromTerritoryCode(ccode).toNameFormat(Territory.NameFormat.values()[format]);
	}

	/**
	 * The ccode of the territory the text names, read as a state of the parent territory given by
	 * its ccode where that territory has states; negative when the text names none.
	 */
	public static int iso2ccode(String text, int parentCcode) {
		Territory parent = Territory.fromTerritoryCode(parentCcode);
		try {
			if (parent.hasStates()) {
				return Territory.fromString(text, ParentTerritory.valueOf(parent.name())).getTerritoryCode();
			}
			return Territory.fromString(text).getTerritoryCode();
		} catch (UnknownTerritoryException e) {
			return -1;
		}
	}
}
