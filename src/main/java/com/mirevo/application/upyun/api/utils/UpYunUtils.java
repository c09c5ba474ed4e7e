package com.mirevo.application.upyun.api.utils;

import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;

/**
 * UpYun form-upload policy and signature.
 */
public class UpYunUtils {

	/**
	 * Base64 (no line breaks) of the JSON policy {"bucket", "save-key", "expiration"}, where
	 * expiration is now plus the given seconds, as a UNIX time in seconds.
	 */
	public static String makePolicy(String saveKey, long expiration, String bucket) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("bucket", bucket);
		obj.put("save-key", saveKey);
		obj.put("expiration", System.currentTimeMillis() / 1000 + expiration);
		return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
	}

	/**
	 * Lower-case MD5 hex of the UTF-8 text (UpYunAPI signs policy + "&" + the bucket's key).
	 */
	public static String signature(String source) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
