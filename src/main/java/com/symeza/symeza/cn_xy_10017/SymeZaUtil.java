/*
 * Holds the current user and the push-server URLs, which are walked forward by one index; the
 * static block sets two local URLs when the class loads.
 */
package com.symeza.symeza.cn_xy_10017;

/**
 * App-wide state: the logged-in user and the push-server URLs, tried in order.
 */
public class SymeZaUtil {
	public static boolean isDebug = false;
	public static UserModel userModel = null;

	private static String[] socketUrls;
	private static int socketUrlIndex;
	/** The push-server URL in use. */
	public static String socketUrl;

	static {
		setSocketUrls("http://127.0.0.1:9092", "http://127.0.0.1:9093");
	}

	/** Points the app at these push servers, the first in use. */
	public static void setSocketUrls(String... urls) {
		socketUrls = urls;
		socketUrlIndex = 0;
		socketUrl = urls[0];
	}

	/** True while a URL not yet tried is left. */
	public static boolean couldChangeSocketUrl() {
		// With two URLs, index 0 gives 1 < 2, which is true; after one change, index 1 gives 2 <
		// 2, which is false.
		return socketUrlIndex + 1 < socketUrls.length;
	}

	/** Moves to the next URL not yet tried. */
	public static void changeSocketUrl() {
		socketUrl = socketUrls[++socketUrlIndex];
	}

	public static double stringToDouble(String str) {
		return Double.parseDouble(str.trim());
	}
}
