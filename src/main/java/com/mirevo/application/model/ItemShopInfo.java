/*
 * Holds a shop's ID and name as parsed from JSON; the class declares no accessors.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * The shop an item is sold in, as the item list sends it.
 */
public class ItemShopInfo {
	@Expose
	private int ShopID;
	@Expose
	private String ShopName;
}
