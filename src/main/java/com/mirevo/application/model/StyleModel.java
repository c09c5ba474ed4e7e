/*
 * Serializable style entry with an id, a name and a hot flag. ClassAndStyleDao stores ishot as 1
 * for names containing 韩版 or 百搭.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class StyleModel implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -3718423961923385896L;
	@Expose
	private int StyleID;
	@Expose
	private String StyleName;
	@Expose
	private int ishot;

	public int getStyleID() {
		return StyleID;
	}

	public void setStyleID(int StyleID) {
		this.StyleID = StyleID;
	}

	public String getStyleName() {
		return StyleName;
	}

	public void setStyleName(String StyleName) {
		this.StyleName = StyleName;
	}

	public int getIshot() {
		return ishot;
	}

	public void setIshot(int ishot) {
		this.ishot = ishot;
	}
}
