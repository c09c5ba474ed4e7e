/*
 * Small file-system helpers for external storage: whether a path exists, where the shared DCIM
 * folder is, and creating a folder tree.
 */
package com.mirevo.library.helper;

import android.os.Environment;

import java.io.File;

public class SDCardHelper {

	public static boolean checkFileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Absolute path of the shared camera pictures folder (DCIM).
	 */
	public static String getDCIMDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.getAbsolutePath();
	}

	/**
	 * Creates the folder and its missing parents; true when it exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
		// Tests isDirectory rather than the result of mkdirs, so a folder that already existed
		// also gives true, while a plain file at the path gives false.
		return dir.isDirectory();
	}
}
