/*
 * Two unrelated helpers: order-keeping removal of duplicates from a list, and a check of which
 * activity is in front.
 */
package com.mirevo.application.common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Utils {

	/**
	 * Returns a new ArrayList without repeated elements; the first occurrence of each keeps its
	 * place. For example [a, b, a, c] gives [a, b, c].
	 */
	public static <T> List<T> removeDuplicate(List<T> list) {
		// LinkedHashSet compares with equals and hashCode and keeps insertion order; the input
		// list itself is not changed.
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}

	/**
	 * True when the activity on top of the current task is of the class cls.
	 */
	public static boolean isCurrentActivity(Context context, Class<?> cls) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested; since API 21, getRunningTasks returns at most the
		// caller's own tasks.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
			return false;
		// Compares fully qualified names, so an instance of a subclass on top does not match cls.
		return cls.getName().equals(tasks.get(0).topActivity.getClassName());
	}
}
