/*
 * Gives callers one entry point for local logout and hands the clearing to SpManager.
 */
package com.mirevo.application.provider;

import android.content.Context;

import com.mirevo.application.data.SpManager;

/**
 * The signed-in user's stored data.
 */
public class UserInfoProvider {

	/**
	 * Logs out locally: the cookie and the stored user and shop data are dropped.
	 */
	public static void clearAllUserInfo(Context context) {
		SpManager.clearUserInfo(context);
	}
}
