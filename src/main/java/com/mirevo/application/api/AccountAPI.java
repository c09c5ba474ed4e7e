/*
 * Wraps each account endpoint in one static method. Each fills a HashMap with the params, posts it
 * through APIHelper and, when a model is expected, parses the returned Data text with GsonHelper.
 * Login and register send no cookie and then store the user id, while APIHelper stores the session
 * cookie from the same reply; the other calls send the cookie from SpManager. Server errors arrive
 * as the Exception APIHelper throws, carrying its Message, and are not caught here.
 */
package com.mirevo.application.api;

import android.content.Context;

import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.UserCardModel;
import com.mirevo.application.model.UserModel;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Account calls. Paths (POST to Const.API_BASE + path), params, Data; (login) = needs the
 * MireVo.UserLogin cookie, else Code "401":
 * - user/account/login          phone, password   -> UserModel; sets the MireVo.UserLogin cookie.
 *                                                     Wrong phone or password: Result false,
 *                                                     Message "用户名或密码错误".
 * - user/account/register       phone, password   -> UserModel; sets the cookie like login. A phone
 *                                                     already taken: Result false, Message.
 * - user/account/findpassword   phone             -> Data null, Message (text shown); the server
 *                                                     resets the password and "sends" it by SMS.
 * - user/account/getuserinfo    (login)           -> UserModel
 * - user/account/getwebtoken    (login)           -> a token string (Data "abc", so the reply text
 *                                                     is "\"abc\"")
 * - user/account/changepassword (login) oldpassword, newpassword -> Data null; wrong old password:
 *                                                     Result false, Message "原密码错误".
 * - user/account/getusercard    userid            -> UserCardModel (Shop null for a user without a
 *                                                     shop; IsMyFav / CurrentUserApplyStatuID for
 *                                                     the signed-in user, 0 / false without one)
 * - user/account/setdesc        (login) userid, desc -> Data null; sets that user's card
 *                                                     MyBackup.Intro (own card only, else Result false)
 */
public class AccountAPI {

	/**
	 * Signs in; the reply's cookie is kept by APIHelper and the user's id with SpManager.setUserId.
	 */
	public static UserModel userLogin(Context context, String phone, String password) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", password);
		// No cookie is sent; APIHelper stores the reply's Set-Cookie during this call, before the
		// user is parsed.
		String res = APIHelper.post(context, "user/account/login", params, null);
		UserModel user = GsonHelper.jsonToObject(res, UserModel.class);
		// The id is stored only when a user was parsed; a null result leaves the stored id as it
		// was.
		if (user != null) {
			SpManager.setUserId(context, user.getUserID());
		}
		return user;
	}

	/**
	 * Registers a new account; the server signs it in, so the cookie and the user's id are kept as
	 * on login.
	 */
	public static UserModel userRegister(Context context, String phone, String password) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", password);
		String res = APIHelper.post(context, "user/account/register", params, null);
		UserModel user = GsonHelper.jsonToObject(res, UserModel.class);
		// Stored the same way as on login, since the server signs the new account in with this
		// reply.
		if (user != null) {
			SpManager.setUserId(context, user.getUserID());
		}
		return user;
	}

	/**
	 * Returns the server's message (the new password goes out by SMS).
	 */
	public static String findPassword(Context context, String phone) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		// APIHelper returns the Message here because Data is null, or "true" if the Message is
		// blank too.
		return APIHelper.post(context, "user/account/findpassword", params, null);
	}

	public static UserModel getUserInfo(Context context) throws Exception {
		// An empty map gives an empty body, and only the cookie tells the server which user is
		// meant.
		String res = APIHelper.post(context, "user/account/getuserinfo", new HashMap<String, String>(),
				SpManager.getCookie(context));
		return GsonHelper.jsonToObject(res, UserModel.class);
	}

	public static String getWebToken(Context context) throws Exception {
		return APIHelper.post(context, "user/account/getwebtoken", new HashMap<String, String>(),
				SpManager.getCookie(context));
	}

	public static void changeLoginPassword(Context context, String oldPsw, String newPsw) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("oldpassword", oldPsw);
		params.put("newpassword", newPsw);
		// The reply text is discarded; a wrong old password or a missing login reaches the caller
		// only as the thrown Exception.
		APIHelper.post(context, "user/account/changepassword", params, SpManager.getCookie(context));
	}

	/**
	 * The card's JSON (a UserCardModel) is written to cacheFile when one is given.
	 */
	public static UserCardModel getUserCardInfo(Context context, String userId, File cacheFile) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		// The cookie is sent although the card needs no login, so the signed-in user's IsMyFav and
		// apply status are filled in.
		String res = APIHelper.post(context, "user/account/getusercard", params, SpManager.getCookie(context));
		UserCardModel model = GsonHelper.jsonToObject(res, UserCardModel.class);
		// The cache is written only after the reply parsed, so the file holds JSON that reads back
		// as a UserCardModel.
		if (model != null && cacheFile != null) {
			CacheDirUtil.saveString(cacheFile, res);
		}
		return model;
	}

	public static void setUserDesc(Context context, int userId, String desc) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The int id is sent as decimal text, e.g. 42 as "42".
		params.put("userid", String.valueOf(userId));
		params.put("desc", desc);
		APIHelper.post(context, "user/account/setdesc", params, SpManager.getCookie(context));
	}
}
