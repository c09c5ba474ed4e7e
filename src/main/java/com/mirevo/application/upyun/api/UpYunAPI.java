/*
 * Uploads an image file to an UpYun bucket. It builds a policy from the save key, a fixed
 * expiration and the bucket name. It signs the policy joined to the API key with "&", then returns
 * whatever the uploader gives back.
 */
package com.mirevo.application.upyun.api;

import com.mirevo.application.common.Const;
import com.mirevo.application.upyun.api.utils.UpYunUtils;

/**
 * 又拍云
 * */

public class UpYunAPI {

	public static String uploadImage(String SAVE_KEY, String BUCKET_NAME, String API_KEY, String imageFile)
			throws Exception {
		String result = null;

		try {
			String policy = UpYunUtils.makePolicy(SAVE_KEY, Const.UPYUN_EXPIRATION, BUCKET_NAME);
			String signature = UpYunUtils.signature(policy + "&" + API_KEY);

			result = Uploader.upload(policy, signature, BUCKET_NAME, imageFile);
		} catch (Exception ex) {
			throw ex;
		}

		return result;
	}

}
