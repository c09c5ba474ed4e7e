/*
 * Rounds a date down to the precision of a SimpleDateFormat pattern by formatting it and parsing
 * the text back.
 */
package com.mirevo.library.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class TimeUtils {

	/**
	 * The date's time in milliseconds, cut to what the format keeps (with "yyyy-MM-dd HH:mm:ss",
	 * whole seconds); 0 when the format cannot read its own text back.
	 */
	public static long dateToTimeStamp(Date date, String format) {
		// A new formatter on each call, so callers share no formatter state. The default locale
		// and time zone apply to both format and parse.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			return sdf.parse(sdf.format(date)).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
