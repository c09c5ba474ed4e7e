// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService), which cannot be had here:
// only the members the app calls; it records page visits in memory and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	private static boolean debugOn;
	private static int resumedPages;

	public static void setDebugOn(boolean on) {
		debugOn = on;
	}

	public static void onResume(Context context) {
		resumedPages++;
	}

	public static void onPause(Context context) {
		if (resumedPages > 0) {
			resumedPages--;
		}
	}
}
