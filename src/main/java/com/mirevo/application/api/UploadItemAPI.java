/*
 * Uploads imgUrl to a fixed UpYun bucket, using fileName as the path and a fixed key, and returns
 * UpYunAPI's result.
 */
package com.mirevo.application.api;

import com.mirevo.application.upyun.api.UpYunAPI;

public class UploadItemAPI {

	public static String uploadImage(String fileName, String imgUrl) throws Exception 
	{		
		String imgServer = "mirevo-img-server";
		String secretKey = "YOUR_UPYUN_ITEM_SECRET_KEY";
		return UpYunAPI.uploadImage(fileName, imgServer, secretKey, imgUrl);
	}
}
