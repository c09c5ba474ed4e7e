/*
 * Asks the server whether a newer app build exists: one POST with no parameters, whose reply text
 * is parsed straight into a VersionInfoModel holding the version text and the apk address.
 */
package com.mirevo.application.api;

import android.content.Context;

import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.VersionInfoModel;
import com.mirevo.library.helper.GsonHelper;

import java.util.HashMap;

/**
 * App version. Path (POST to Const.API_BASE + path), params, Data:
 * - cloud/app/checkupdate   (no params) -> VersionInfoModel {Version (e.g. "2.0"), Url (the apk)}
 */
public class CloudAPI {

	public static VersionInfoModel checkAppUpdate(Context context) throws Exception {
		// The stored cookie is sent even though this call needs no login; SpManager.getCookie
		// gives an empty string when no session is stored.
		String res = APIHelper.post(context, "cloud/app/checkupdate", new HashMap<String, String>(),
				SpManager.getCookie(context));
		return GsonHelper.jsonToObject(res, VersionInfoModel.class);
	}
}
