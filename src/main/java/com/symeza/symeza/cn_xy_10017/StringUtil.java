/*
 * Null and zero-length strings count as empty; a string of spaces does not.
 */
package com.symeza.symeza.cn_xy_10017;

public class StringUtil {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
