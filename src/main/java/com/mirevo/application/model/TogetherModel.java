/*
 * Gson-exposed record with an id, title, image URLs and a time string, all set once in the
 * constructor with only getters after. Images keeps the array passed in, not a copy.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

public class TogetherModel {
	@Expose
	private int ID;
	@Expose
	private String Title;
	@Expose
	private String[] Images;
	@Expose
	private String ToTime;
	
	public TogetherModel(int id,String title, String[] images , String totime) {
		this.ID = id;
		this.Title = title;
		this.Images = images;
		this.ToTime = totime;
	}

	public int getID() {
		return ID;
	}

	public String getTitle() {
		return Title;
	}

	public String[] getImages() {
		return Images;
	}

	public String getToTime() {
		return ToTime;
	}

}
