/*
 * Holds the newest version string and its download URL as parsed; comparing Version with the
 * installed version is left to callers.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * The latest app version and where to get it.
 */
public class VersionInfoModel {
	@Expose
	private String Version;
	@Expose
	private String Url;

	public String getVersion() {
		return Version;
	}

	public String getUrl() {
		return Url;
	}
}
