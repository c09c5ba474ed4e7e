/*
 * Holds one emptiness test that, unlike TextUtils.isEmpty, also treats text made only of spaces as
 * empty.
 */
package com.mirevo.application.common;

public class StringUtils {

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isEmptyWithTrim(String str) {
		return str == null || str.trim().length() == 0;
	}
}
