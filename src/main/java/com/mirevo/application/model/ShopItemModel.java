/*
 * Read-only Gson model of an item's detail; Images holds the pictures' addresses as strings.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * An item's detail (shop/agent/getitemdetail).
 */
public class ShopItemModel {
	@Expose
	private int ID;
	@Expose
	private String Name;
	@Expose
	private String Intro;
	@Expose
	private int UserID;
	@Expose
	private double RetailPrice;
	@Expose
	private String[] Images;

	public double getRetailPrice() {
		return RetailPrice;
	}

	public String[] getImages() {
		return Images;
	}

	/**
	 * Reads the UserID field; the case differs only in the getter's name.
	 */
	public int getUserId() {
		return UserID;
	}

	/**
	 * The intro, or the name when the intro is blank.
	 */
	public String getIntroOrName() {
		// Same blank rule as the list model: a whitespace-only intro falls back to Name.
		return Intro == null || Intro.trim().length() == 0 ? Name : Intro;
	}
}
