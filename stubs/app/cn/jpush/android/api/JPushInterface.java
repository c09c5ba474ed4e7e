// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface), which cannot be had here:
// only the members the app calls. Nothing is pushed; the alias is kept so a test can read it.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	private static boolean inited;
	private static String alias;

	public static void init(Context context) {
		inited = true;
	}

	/**
	 * Registers this device under alias (kept only when init was called first).
	 */
	public static void setAlias(Context context, String newAlias) {
		if (inited) {
			alias = newAlias;
		}
	}

	/** For tests: the alias last registered, or null. */
	public static String getAlias() {
		return alias;
	}
}
