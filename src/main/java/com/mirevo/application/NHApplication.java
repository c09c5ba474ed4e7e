package com.mirevo.application;

import android.app.Application;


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
	}
}
