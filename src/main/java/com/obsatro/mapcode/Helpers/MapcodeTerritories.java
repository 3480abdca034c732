package com.obsatro.mapcode.Helpers;

import com.mapcode.Territory;

/**
 * Full names of the mapcode territories.
 */
public class MapcodeTerritories {

	/**
	 * The territory's full name ("Netherlands"), followed by its other names when withAliases is
	 * set.
	 */
	public static String fullname(int ccode, boolean withAliases) {
		Territory territory = Territory.fromTerritoryCode(ccode);
		StringBuilder name = new StringBuilder(territory.getFullName());
		if (withAliases) {
			for (String alias : territory.getFullNameAliases()) {
				name.append(" / ").append(alias);
			}
		}
		return name.toString();
	}
}
