package com.mirevo.library;

/**
 * Resource ids of the shared library part; each equals the app's id of the same name.
 */
public final class R {
	public static final class drawable {
		public static final int ic_launcher = com.mirevo.application.R.drawable.ic_launcher;
	}
}
