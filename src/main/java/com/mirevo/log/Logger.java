/*
 * Static debug, error, warning and info calls, each with and without a tag, so callers need no
 * instance or setup first.
 */
package com.mirevo.log;

/**
 * Logger whose methods discard all output.
 */
public class Logger {

	private final static String TAG = "HuoDuoDuo";

	/**
	 * Neither argument is read, so a null tag or message never fails.
	 */
	public static void d(String tag, String msg) {
	}

	public static void d(String msg) {
	}

	public static void e(String tag, String msg) {
	}

	public static void e(String msg) {
	}

	public static void w(String tag, String msg) {
	}

	public static void w(String msg) {
	}

	public static void i(String tag, String msg) {
	}

	public static void i(String msg) {
	}
}
