/*
 * Two mutable statics with no locking; the tests reset both to 0 before each case.
 */
package com.symeza.symeza.cn_xy_10017.util;

/**
 * State of the location-update error sound, shared across the app.
 */
public class StaticUtil {
	public static long lastTimeForUpdateLocationError = 0;
	public static int update_location_error_sound_played_count = 0;
}
