/*
 * Holds a goods class's ID, name and list of styles as Gson reads them from JSON whose keys match
 * the field names.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;
import java.util.List;

/**
 * A goods class (category) with its styles.
 */
public class ClassModel {
	@Expose
	private int ClassID;
	@Expose
	private String ClassName;
	@Expose
	private List<StyleModel> StyleList;

	public int getClassID() {
		return ClassID;
	}

	public void setClassID(int ClassID) {
		this.ClassID = ClassID;
	}

	public String getClassName() {
		return ClassName;
	}

	public void setClassName(String ClassName) {
		this.ClassName = ClassName;
	}

	/**
	 * There is no setter; the list comes from the parsed JSON and is null when StyleList is
	 * absent.
	 */
	public List<StyleModel> getStyleList() {
		return StyleList;
	}
}
