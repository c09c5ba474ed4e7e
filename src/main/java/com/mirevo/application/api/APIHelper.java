/*
 * Sends every API request and turns the server's reply envelope into a string that the per-area
 * API classes parse. post builds the form body from the params, writes it, then reads the status
 * and headers. It stores any login cookie through saveCookie before readAll reads the body, and
 * then checks the envelope in a fixed order. Callers pass SpManager.getCookie for calls that need
 * login and null otherwise, and every failure reaches them as an Exception.
 */
package com.mirevo.application.api;

import android.content.Context;
import android.text.TextUtils;

import com.mirevo.application.common.Const;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ReturnData;
import com.mirevo.library.helper.GsonHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Every API call: a form POST (UTF-8) to Const.API_BASE + path with the cookie in a Cookie header.
 * Reply envelope {"Code","Result","Message","Data"}, read as AsyncHttpHelper reads it:
 * Code "401" or Result false throws an Exception with Message; Code "value_not_found" gives "";
 * otherwise Data as JSON, else Message, else "true".
 * A "MireVo.UserLogin=..." Set-Cookie in the reply is kept with SpManager.setCookie, cut from the
 * name to the end (as AsyncHttpHelper.saveCookieToSpManager cuts it), e.g.
 * "MireVo.UserLogin=abc; path=/". That text is sent back unchanged as the Cookie header.
 */
public class APIHelper
{

	public static String post(Context context, String path, Map<String, ?> params, String cookie) throws Exception {
		// Each param becomes key=value, URL-encoded and joined with '&', in the map's iteration
		// order: phone "138" and password "a b" give phone=138&password=a+b. A null map sends an
		// empty body, and String.valueOf turns a null value into the text null.
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(Const.API_BASE + path).openConnection();
		try {
			// The connect and the read each time out after 10 seconds, which ends as an exception
			// out of post.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (!TextUtils.isEmpty(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			// The body has to be written before getResponseCode, which is the call that sends the
			// request and waits for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			// Headers are scanned before the body is read, so the cookie is stored even when the
			// envelope check then throws.
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					saveCookie(context, header.getValue());
				}
			}
			// Error statuses carry their body on the error stream; when there is none, the reply
			// text is empty.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String response = in == null ? "" : readAll(in);

			ReturnData resultData = GsonHelper.jsonToObject(response, ReturnData.class);
			if (resultData == null || resultData.getCode() == null) {
				throw new Exception("请求服务器失败");
			}
			if (resultData.getCode().equals("401")) {
				throw new Exception(resultData.getMessage());
			}
			// Checked before Result, so this code returns an empty string whatever Result says.
			if (resultData.getCode().equals("value_not_found")) {
				return "";
			}
			if (!resultData.isResult()) {
				throw new Exception(resultData.getMessage());
			}
			// Data is turned back into JSON text so callers can parse it into their own model. A
			// Data whose text is blank falls through to Message.
			if (resultData.getData() != null && !TextUtils.isEmpty(resultData.getData().toString().trim())) {
				return GsonHelper.objectToJson(resultData.getData());
			} else if (resultData.getMessage() != null && !TextUtils.isEmpty(resultData.getMessage().trim())) {
				return resultData.getMessage();
			}
			return String.valueOf(true);
		} finally {
			conn.disconnect();
		}
	}

	private static void saveCookie(Context context, List<String> setCookies) {
		if (setCookies == null) {
			return;
		}
		String nhStrPrefix = "MireVo.UserLogin";
		for (String value : setCookies) {
			// Only the first Set-Cookie value containing the name is kept, from the name on: "a=1;
			// MireVo.UserLogin=x" is stored as "MireVo.UserLogin=x".
			int prefixIndex = value.indexOf(nhStrPrefix);
			if (prefixIndex >= 0) {
				SpManager.setCookie(context, value.substring(prefixIndex));
				return;
			}
		}
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int n;
		while ((n = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, n);
		}
		// Reads to the end, closes the stream and decodes all bytes at once as UTF-8, so a
		// multi-byte character split across two 4096-byte reads stays intact.
		in.close();
		return buffer.toString("UTF-8");
	}
}
