/*
 * Converts between JSON text and Java objects through one shared Gson instance. Both readers
 * answer null instead of throwing, so callers check the result for null rather than catching
 * exceptions.
 */
package com.mirevo.library.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * JSON to objects and back. Null, blank or unparsable text gives null. Numbers read into an Object
 * (such as ReturnData's Data) stay whole numbers when they are, so writing them back keeps "12"
 * rather than "12.0".
 */
public class GsonHelper {
	/**
	 * Built once and shared by all calls. LONG_OR_DOUBLE makes a number read into an Object a Long
	 * when it parses as one and a Double otherwise.
	 */
	private static final Gson gson = new GsonBuilder()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	public static <T> T jsonToObject(String json, Class<T> clazz) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return gson.fromJson(json, clazz);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same as the Class overload, but the TypeToken keeps generic type arguments such as a list's
	 * element type.
	 */
	public static <T> T jsonToObject(String json, TypeToken<T> type) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return gson.fromJson(json, type.getType());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null object gives the text null rather than an empty string.
	 */
	public static String objectToJson(Object object) {
		return gson.toJson(object);
	}
}
