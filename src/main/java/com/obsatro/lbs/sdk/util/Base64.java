package com.obsatro.lbs.sdk.util;

/**
 * Base64 decoding of the tiles kept as text in an offline map database.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes Base64 text; line breaks and white space in it are skipped.
	 */
	public static byte[] decodeFast(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
