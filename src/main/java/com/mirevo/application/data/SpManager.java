/*
 * Wraps the app's single private SharedPreferences file in typed getters and setters for the login
 * session, user, shop and first-run flags. Every setter commits synchronously, so a value is on
 * disk before the call returns and any later read sees it. Missing keys fall back to an empty
 * string, 0, true for first use, or the caller's default. The cookie kept here is what every API
 * class sends, and clearUserInfo signs the user out by removing it together with the user and shop
 * keys.
 */
package com.mirevo.application.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirevo.application.NHApplication;
import com.mirevo.application.model.UserModel;
import com.mirevo.library.helper.GsonHelper;

/**
 * The app's stored settings and session, in one SharedPreferences file.
 */
public class SpManager {
	private static final String PREF_NAME = "mirevo_pref";

	private static final String KEY_COOKIE = "cookie";
	private static final String KEY_LOGIN_ACCOUNT = "login_account";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_SHOP_ID = "shop_id";
	private static final String KEY_SHOP_NAME = "shop_name";
	private static final String KEY_SHOP_BANNER = "shop_banner";
	private static final String KEY_SHOP_DOMAIN = "shop_domain";
	private static final String KEY_SHOP_LOGO = "shop_logo";
	private static final String KEY_FIRST_USE = "first_use";
	private static final String KEY_FIRST_USE_TIME = "first_use_time";
	private static final String KEY_APP_INSTALL = "app_install";
	private static final String KEY_APP_INSTALL_REMEMBER = "app_install_remember";

	private static SharedPreferences sp(Context context) {
		// MODE_PRIVATE makes the file readable only by this app; changing PREF_NAME would leave
		// every stored value behind in the old file.
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static void putString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread, unlike apply; its success result is
		// ignored.
		sp(context).edit().putString(key, value).commit();
	}

	public static String getCookie(Context context) {
		// An empty string rather than null means there is no session, so API calls always have a
		// cookie value to pass.
		return sp(context).getString(KEY_COOKIE, "");
	}

	public static void setCookie(Context context, String cookie) {
		putString(context, KEY_COOKIE, cookie);
	}

	public static void clearCookie() {
		// Uses the application instance instead of a caller's Context, so it can run where none is
		// at hand. Only the cookie is removed; the stored user and shop data stay.
		sp(NHApplication.getInstance()).edit().remove(KEY_COOKIE).commit();
	}

	public static String getLoginAccount(Context context) {
		return sp(context).getString(KEY_LOGIN_ACCOUNT, "");
	}

	public static void setLoginAccount(Context context, String account) {
		putString(context, KEY_LOGIN_ACCOUNT, account);
	}

	public static int getUserId(Context context) {
		// 0 stands for no stored user id.
		return sp(context).getInt(KEY_USER_ID, 0);
	}

	public static void setUserId(Context context, int userId) {
		// The id is stored with putInt, so it must be read with getInt; reading this key as
		// another type throws ClassCastException.
		sp(context).edit().putInt(KEY_USER_ID, userId).commit();
	}

	public static String getUserName(Context context) {
		return sp(context).getString(KEY_USER_NAME, "");
	}

	public static void setUserName(Context context, String userName) {
		putString(context, KEY_USER_NAME, userName);
	}

	/**
	 * The signed-in user as getuserinfo returned it, or null.
	 */
	public static UserModel getUserInfo(Context context) {
		return GsonHelper.jsonToObject(sp(context).getString(KEY_USER_INFO, ""), UserModel.class);
	}

	public static void setUserInfo(Context context, UserModel user) {
		// A null user is stored as the same empty text a missing key reads as, so getUserInfo
		// treats both cases alike.
		putString(context, KEY_USER_INFO, user == null ? "" : GsonHelper.objectToJson(user));
	}

	public static int getShopId(Context context) {
		// 0 stands for no stored shop.
		return sp(context).getInt(KEY_SHOP_ID, 0);
	}

	public static void setShopId(Context context, int shopId) {
		sp(context).edit().putInt(KEY_SHOP_ID, shopId).commit();
	}

	public static String getShopName(Context context) {
		return sp(context).getString(KEY_SHOP_NAME, "");
	}

	public static void setShopName(Context context, String shopName) {
		putString(context, KEY_SHOP_NAME, shopName);
	}

	public static void setShopBanner(Context context, String banner) {
		putString(context, KEY_SHOP_BANNER, banner);
	}

	public static String getShopDomain(Context context) {
		return sp(context).getString(KEY_SHOP_DOMAIN, "");
	}

	public static void setShopDomain(Context context, String domain) {
		putString(context, KEY_SHOP_DOMAIN, domain);
	}

	/**
	 * Never null: "" when no logo is stored.
	 */
	public static String getShopLogo(Context context) {
		String logo = sp(context).getString(KEY_SHOP_LOGO, "");
		return logo == null ? "" : logo;
	}

	public static void setShopLogo(Context context, String logo) {
		putString(context, KEY_SHOP_LOGO, logo);
	}

	public static boolean isFirstUseApp(Context context) {
		// Defaults to true, so a fresh install reports first use until setIsFirstUseApp(false) is
		// called.
		return sp(context).getBoolean(KEY_FIRST_USE, true);
	}

	public static void setIsFirstUseApp(Context context, boolean isFirst) {
		sp(context).edit().putBoolean(KEY_FIRST_USE, isFirst).commit();
	}

	public static void setFirstUseTime(Context context, long time) {
		// Stored as a long exactly as given; the unit is whatever the caller passes.
		sp(context).edit().putLong(KEY_FIRST_USE_TIME, time).commit();
	}

	public static boolean getAppinstall(Context context, boolean defValue) {
		// defValue decides the answer when no package has been checked yet.
		return sp(context).getBoolean(KEY_APP_INSTALL, defValue);
	}

	public static void setAppinstall(Context context, boolean value) {
		sp(context).edit().putBoolean(KEY_APP_INSTALL, value).commit();
	}

	public static boolean getAppinstallRemenber(Context context, boolean defValue) {
		return sp(context).getBoolean(KEY_APP_INSTALL_REMEMBER, defValue);
	}

	public static void setAppinstallRemenber(Context context, boolean value) {
		sp(context).edit().putBoolean(KEY_APP_INSTALL_REMEMBER, value).commit();
	}

	/**
	 * Drops the session and everything stored about the signed-in user and shop; the login account
	 * and the app's own flags stay.
	 */
	public static void clearUserInfo(Context context) {
		// All removals go through one editor and one commit, so the keys are dropped together
		// rather than one by one.
		sp(context).edit().remove(KEY_COOKIE).remove(KEY_USER_ID).remove(KEY_USER_NAME).remove(KEY_USER_INFO)
				.remove(KEY_SHOP_ID).remove(KEY_SHOP_NAME).remove(KEY_SHOP_BANNER).remove(KEY_SHOP_DOMAIN)
				.remove(KEY_SHOP_LOGO).commit();
	}
}
