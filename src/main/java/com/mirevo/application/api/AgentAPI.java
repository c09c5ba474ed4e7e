/*
 * Wraps the goods and agent endpoints. As with the account calls, each builds a param map, posts
 * it with the SpManager cookie through APIHelper and parses the returned Data text. The two
 * item-list calls share readItemList, which parses a page and, only if it parsed, writes the same
 * raw JSON to the cache file the screens read. GetItems caches only when asked or given a file,
 * getshopitems always does, and getItemDetail caches only into a file the caller gives.
 */
package com.mirevo.application.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.NHApplication;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ClassModel;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.model.ShopItemListResultModel;
import com.mirevo.application.model.ShopItemModel;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods and agent calls. Paths (POST to Const.API_BASE + path), params, Data; (login) = needs the
 * cookie, else Code "401":
 * - shop/agent/getitems        classid, styleid, pageindex, pagesize -> ShopItemListResultModel
 *                              {"Datas":[ShopItemListModel...]}; classid "0" = every class,
 *                              styleid "0" = every style; newest CreateDate first.
 * - shop/agent/getsysparentclassandstyle                           -> [ClassModel] each with
 *                              StyleList [StyleModel {StyleID, StyleName}]
 * - shop/agent/getshopitems    userid, pageindex, pagesize          -> ShopItemListResultModel of
 *                              that user's shop items, newest first
 * - shop/agent/getitemdetail   id                                   -> ShopItemModel
 * - shop/agent/applyagent      (login) userid, message              -> Data null, Message ok; the
 *                              signed-in user's application to the shop of user userid is recorded
 *                              as pending (CurrentUserApplyStatuID 1 in that shop's
 *                              GetShopCustomInfoByUserID and user card for the applicant); applying
 *                              to one's own shop: Result false, Message.
 */
public class AgentAPI {

	/**
	 * One page of items. The page's ShopItemListResultModel JSON is written to cacheFile; when
	 * isCache is set and no file is given, to the file the list screens read for that page
	 * ("hotspot_cache<page>" for class and style "0", else "all_item_<class>_<style>_<page>").
	 */
	public static List<ShopItemListModel> GetItems(Context context, boolean isCache, String classId,
			String styleId, int pageIndex, int pageSize, File cacheFile) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("classid", classId);
		params.put("styleid", styleId);
		params.put("pageindex", String.valueOf(pageIndex));
		params.put("pagesize", String.valueOf(pageSize));
		String res = APIHelper.post(context, "shop/agent/getitems", params, SpManager.getCookie(context));
		// A cacheFile passed in wins over the derived name. Class "0", style "0", page 1 gives
		// "hotspot_cache1"; class "5", style "0", page 2 gives "all_item_5_0_2". With isCache
		// false and no file, nothing is cached.
		if (cacheFile == null && isCache) {
			String name = "0".equals(classId) && "0".equals(styleId) ? "hotspot_cache" + pageIndex
					: "all_item_" + classId + "_" + styleId + "_" + pageIndex;
			// The cache directory comes from the application instance rather than the passed
			// context.
			cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), name);
		}
		return readItemList(res, cacheFile);
	}

	public static List<ClassModel> getItemSysParentClassAndStyle(Context context) throws Exception {
		String res = APIHelper.post(context, "shop/agent/getsysparentclassandstyle", new HashMap<String, String>(),
				SpManager.getCookie(context));
		// The anonymous TypeToken subclass keeps the List<ClassModel> element type, which a plain
		// List.class would lose to erasure.
		return GsonHelper.jsonToObject(res, new TypeToken<List<ClassModel>>() {
		});
	}

	/**
	 * One page of a shop's items, cached like GetItems; with no file given, to "shop_<userid><page>"
	 * (the file ShopItemsActivity reads).
	 */
	public static List<ShopItemListModel> getshopitems(Context context, int pageIndex, int pageSize, String userId,
			File cacheFile) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		params.put("pageindex", String.valueOf(pageIndex));
		params.put("pagesize", String.valueOf(pageSize));
		String res = APIHelper.post(context, "shop/agent/getshopitems", params, SpManager.getCookie(context));
		// Caches whenever no file is given: user "12", page 3 gives "shop_123".
		if (cacheFile == null) {
			cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "shop_" + userId + pageIndex);
		}
		return readItemList(res, cacheFile);
	}

	/**
	 * The item's ShopItemModel JSON is written to cacheFile when one is given.
	 */
	public static ShopItemModel getItemDetail(Context context, int id, File cacheFile) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(id));
		String res = APIHelper.post(context, "shop/agent/getitemdetail", params, SpManager.getCookie(context));
		ShopItemModel model = GsonHelper.jsonToObject(res, ShopItemModel.class);
		// Written only after the reply parsed into a ShopItemModel, so the cache holds JSON that
		// reads back as one.
		if (model != null && cacheFile != null) {
			CacheDirUtil.saveString(cacheFile, res);
		}
		return model;
	}

	public static void applyAgent(Context context, String userId, String message) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		params.put("message", message);
		// The reply text is discarded; a refused application, such as one to one's own shop,
		// arrives as the thrown Exception.
		APIHelper.post(context, "shop/agent/applyagent", params, SpManager.getCookie(context));
	}

	private static List<ShopItemListModel> readItemList(String res, File cacheFile) {
		ShopItemListResultModel result = GsonHelper.jsonToObject(res, ShopItemListResultModel.class);
		// A reply that does not parse, or has no Datas, yields a new empty list and leaves any
		// existing cache file as it was, so a bad page does not overwrite a cached one.
		if (result == null || result.getDatas() == null) {
			return new ArrayList<ShopItemListModel>();
		}
		// The raw reply, not a re-serialized list, is saved, so the file reads back as a
		// ShopItemListResultModel.
		if (cacheFile != null) {
			CacheDirUtil.saveString(cacheFile, res);
		}
		return result.getDatas();
	}
}
