/*
 * Read-only Gson model of the user's shop: all fields come from the parsed JSON and only getters
 * are declared.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * The signed-in user's shop (shop/shop/getshopinfo). Logo is a URL or "upyun:<bucket>:<path>", or
 * empty.
 */
public class ShopInfoModel {
	@Expose
	private int ShopID;
	@Expose
	private String Name;
	@Expose
	private String Banner;
	@Expose
	private String Domain;
	@Expose
	private String Logo;
	@Expose
	private String UserName;

	public int getShopID() {
		return ShopID;
	}

	public String getName() {
		return Name;
	}

	public String getBanner() {
		return Banner;
	}

	public String getDomain() {
		return Domain;
	}

	/**
	 * Callers must handle all three forms: a plain URL, the upyun-prefixed form, and empty or
	 * null.
	 */
	public String getLogo() {
		return Logo;
	}

	public String getUserName() {
		return UserName;
	}
}
