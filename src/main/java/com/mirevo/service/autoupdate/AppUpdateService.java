/*
 * Factory that gives each caller a new AppUpdate bound to the given context; nothing is kept
 * between calls.
 */
package com.mirevo.service.autoupdate;

import android.content.Context;

/**
 * Hands out the update helper of a screen.
 */
public class AppUpdateService {

	public static AppUpdate getAppUpdate(Context context) {
		return new AppUpdate(context);
	}
}
