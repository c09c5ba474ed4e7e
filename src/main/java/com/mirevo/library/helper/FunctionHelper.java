package com.mirevo.library.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FunctionHelper {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Adding 0.5 rounds to the nearest pixel: 30dp at density 1.5 gives 45.
	 */
	public static int dip2px(Resources resources, float dpValue) {
		final float scale = resources.getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The versionName of this app's manifest, or "" when it cannot be read.
	 */
	public static String GetAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" time into 刚刚 (under a minute, or in the future), "N分钟前",
	 * "N小时前", "N天前" (under 7 days), and after that the date "yyyy-MM-dd". Text that is not
	 * such a time comes back unchanged.
	 */
	public static String getFriendlyTime(String time) {
		if (time == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date date;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			return time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff < MINUTE)
			return "刚刚";
		if (diff < HOUR)
			return diff / MINUTE + "分钟前";
		if (diff < DAY)
			return diff / HOUR + "小时前";
		if (diff < 7 * DAY)
			return diff / DAY + "天前";
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}
}
