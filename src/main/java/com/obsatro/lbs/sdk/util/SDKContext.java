package com.obsatro.lbs.sdk.util;

/**
 * Settings the SDK shares: the developer key sent with every request and the LBS service's
 * address. The address is read from the system property "lbs.url".
 */
public final class SDKContext {

	private static String developerKey;

	private static final String BASE_URL = System.getProperty("lbs.url", "http://localhost:8765");

	private SDKContext() {
	}

	public static String getDeveloperKey() {
		return developerKey;
	}

	public static void setDeveloperKey(String key) {
		developerKey = key;
	}

	/**
	 * The address of the LBS service, without a trailing slash.
	 */
	public static String getRotatedBaseURL() {
		return BASE_URL;
	}

	/**
	 * The tile cache is kept in the application's own cache folder, not on the SD card.
	 */
	public static boolean isSDCard() {
		return false;
	}
}
