/*
 * Wraps one page's item list under the JSON key Datas; Datas is null when the key is absent.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;
import java.util.List;

/**
 * One page of items; this is also the form the item list caches are written in.
 */
public class ShopItemListResultModel {
	@Expose
	private List<ShopItemListModel> Datas;

	public List<ShopItemListModel> getDatas() {
		return Datas;
	}
}
