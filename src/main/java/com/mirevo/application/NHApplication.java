/*
 * Keeps the running Application in a static field for code that has no Context. initJPush starts
 * push and binds the stored user's name as the device alias.
 */
package com.mirevo.application;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.UserModel;


public class NHApplication extends Application {
	private static NHApplication instance;

	public static NHApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Starts push and registers the signed-in user's name as this device's alias.
	 */
	public void initJPush() {
		JPushInterface.init(this);
		UserModel user = SpManager.getUserInfo(this);
		// With no stored user, push starts without an alias.
		if (user != null) {
			JPushInterface.setAlias(this, user.getUserName());
		}
	}
}
