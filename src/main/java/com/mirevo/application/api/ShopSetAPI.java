package com.mirevo.application.api;

import android.content.Context;

import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ShopInfoModel;
import com.mirevo.application.upyun.api.UpYunAPI;
import com.mirevo.library.helper.GsonHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Shop calls. Paths (POST to Const.API_BASE + path), params, Data; (login) = needs the cookie,
 * else Code "401":
 * - shop/shop/getshopinfo   (login)          -> ShopInfoModel of the signed-in user's shop
 * - shop/shop/updatelogo    (login) logo     -> Data null; the shop's Logo becomes logo (a value
 *                                               "upyun:<bucket>:<path>")
 * - shop/agent/GetShopCustomInfoByUserID  userID -> {UserID, ShopID (int), ShopTitle, Banner,
 *                                               Domain, OnlineItemCount, FansCount, Signature,
 *                                               CurrentUserApplyStatuID (the signed-in user's
 *                                               agent status with this shop: 0 none, 1 pending),
 *                                               ShopCredit (a JSON string holding ID)}
 * Uploads go to UpYun (see upyun.api.Uploader): bucket banwo-img-server, key YOUR_UPYUN_SECRET_KEY.
 */
public class ShopSetAPI
{

	/**
	 * Posts with no parameters and the stored cookie, then maps the JSON reply directly onto
	 * ShopInfoModel.
	 */
	public static ShopInfoModel getShopInfo(Context context) throws Exception {
		String cookie = SpManager.getCookie(context);
		Map<String, String> params = new HashMap<String, String>();
		String res =  APIHelper.post(context, "shop/shop/getshopinfo", params, cookie);
		return GsonHelper.jsonToObject(res, ShopInfoModel.class);
	}

	
	public static void getMyDataStatistics(Context context) {
		
	}
	
	public static String uploadImage(String shopId, String fileName, String imgUrl) throws Exception 
	{
		try {			
			// Each shop gets its own folder. For example, shopId "12" and fileName "a.jpg" give
			// "/u12/shop/a.jpg".
			String path = "/u" + shopId + "/shop/" + fileName;
			String imgServer = "banwo-img-server";
			String secretKey = "YOUR_UPYUN_SECRET_KEY";
			return UpYunAPI.uploadImage(path, imgServer, secretKey, imgUrl);
		} catch (Exception ex) {
			// Rethrows the same exception after printing it, so callers still see the failure.
			ex.printStackTrace();
			throw ex;
		}
	}

	public static boolean updateLogo(Context context, String logo, String cookie) throws Exception
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("logo", logo);
		APIHelper.post(context, "shop/shop/updatelogo", params, cookie);
		// Returns true whenever the post does not throw. The reply body is never read.
		return true;
	}
	
	/**
	 * Returns the raw response text unparsed. It is "" only if the post itself returns that.
	 */
	public static String getShopCustomInfoByUserID(Context context, String userID) throws Exception {
		String result = "";
        try {
        	Map<String, String> params = new HashMap<String, String>();
        	params.put("userID", userID);
        	String cookie = SpManager.getCookie(context);
        	result = APIHelper.post(context, "shop/agent/GetShopCustomInfoByUserID", params, cookie);
        } catch (Exception ex) {
        	throw ex;
        }
        return result;
	}
}
