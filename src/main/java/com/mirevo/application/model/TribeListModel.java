package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * A tribe: a set of groups.
 */
public class TribeListModel {
	@Expose
	private int ID;
	@Expose
	private String Name;
	@Expose
	private String Logo;
	@Expose
	private int GroupCount;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getLogo() {
		return Logo;
	}

	public int getGroupCount() {
		return GroupCount;
	}
}
