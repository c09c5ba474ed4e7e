/*
 * Parses the update host's JSON into a Version value object with org.json. Version and Url are
 * required; the other fields fall back to defaults.
 */
package com.mirevo.service.autoupdate.internal;

import org.json.JSONObject;

/**
 * Reads the version text of the update host:
 * {"Version":"2.0.150601","VersionCode":21,"Url":"http://.../x.apk","Message":"..."}.
 */
public class SimpleJSONParser {

	public Version parse(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		Version version = new Version();
		version.name = json.getString("Version");
		// getString throws JSONException when Version or Url is missing, and that fails the whole
		// check. optInt gives 0 and optString "" for a missing field.
		version.code = json.optInt("VersionCode");
		version.url = json.getString("Url");
		version.message = json.optString("Message");
		return version;
	}

	public static class Version {
		public String name;
		public int code;
		public String url;
		public String message;
	}
}
