/*
 * Turns stored picture references into fetchable URLs with a size suffix, and picks a size type
 * that fits the screen. getSuitImageType's result is meant as the type argument of getImageUrl,
 * and both index the same SIZES table.
 */
package com.mirevo.library.helper;

import android.content.Context;

/**
 * Builds sized picture URLs. The image hosts serve a size by a suffix "!thum.N" after the file
 * URL (N the longest side in pixels), for example http://img.mirevo.example/items/3.jpg!thum.300.
 */
public class ImageUrlExtends {

	private static final String UPYUN_PREFIX = "upyun:";

	/**
	 * Size of each type, indexed by type: type 1 is 60 px, type 8 is 300 px, type 15 is 720 px.
	 * Type 0, and any type outside the table, means the original picture without a suffix.
	 */
	private static final int[] SIZES = { 0, 60, 80, 100, 120, 160, 200, 240, 300, 360, 400, 480,
			540, 600, 640, 720 };

	/**
	 * "" for an empty url. A value "upyun:<bucket>:<path>" (how MeFragment stores an uploaded
	 * logo) becomes http://<bucket>.upyun.example<path>; other values are taken as http urls.
	 * A type with a size then appends "!thum." and that size.
	 */
	public static String getImageUrl(String url, int type) {
		if (url == null || url.length() == 0)
			return "";
		String httpUrl = url;
		if (url.startsWith(UPYUN_PREFIX)) {
			String rest = url.substring(UPYUN_PREFIX.length());
			int colon = rest.indexOf(':');
			// The bucket is the text up to the first colon after the prefix, and the path keeps
			// its leading slash: "upyun:b:/a.jpg" gives bucket b and path /a.jpg.
			String bucket = rest.substring(0, colon);
			String path = rest.substring(colon + 1);
			httpUrl = "http://" + bucket + ".upyun.example" + path;
		}
		// This range check keeps SIZES[type] from throwing: type 16 or -1 returns the URL without
		// a suffix.
		if (type <= 0 || type >= SIZES.length)
			return httpUrl;
		return httpUrl + "!thum." + SIZES[type];
	}

	/**
	 * The smallest type whose size covers the screen width, or the largest type on wider
	 * screens. A 320 px wide screen gets type 9 (360 px).
	 */
	public static int getSuitImageType(Context context) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Starts at 1, so type 0 (no suffix) is never picked. A 1080 px wide screen passes every
		// size and falls through to type 15.
		for (int type = 1; type < SIZES.length; type++) {
			if (SIZES[type] >= width)
				return type;
		}
		return SIZES.length - 1;
	}
}
