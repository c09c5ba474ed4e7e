/*
 * Builds a plain-text ACTION_SEND for one ShareEntity: the subject is the title, and the body
 * comes from getShareText. The caller adds platforms and then calls show. Exactly one platform
 * makes show try that platform's app first; zero or several always go through the system chooser.
 */
package com.mirevo.application.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirevo.application.ShareEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a ShareEntity. There is no share SDK, so show() sends it with Android's ACTION_SEND:
 * straight to the app of the one platform added when that app is installed and takes the share,
 * otherwise through the system chooser.
 */
public class MirevoShare {

	/** Platforms: 1 WeChat friends, 2 WeChat moments, 3 QQ, 4 QZone, 5 Sina Weibo. */
	private static final String[][] PLATFORM_APPS = {
			null,
			{ "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI" },
			{ "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI" },
			{ "com.tencent.mobileqq", null },
			{ "com.qzone", null },
			{ "com.sina.weibo", null } };

	private Context mContext;
	private ShareEntity mShareData;
	/** 1 is a link share (title, summary, link and picture), the only type the app uses. */
	private int mShareType = 1;
	/**
	 * Platforms keep their order of addition and duplicates are not removed, so adding the same
	 * platform twice also falls back to the chooser.
	 */
	private List<Integer> mPlatforms = new ArrayList<Integer>();

	public MirevoShare(Context context, ShareEntity shareData) {
		mContext = context;
		mShareData = shareData;
	}

	public void setShareType(int shareType) {
		mShareType = shareType;
	}

	public void addPlatforms(int platform) {
		mPlatforms.add(platform);
	}

	public void show() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mShareData.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, getShareText());
		if (mPlatforms.size() == 1) {
			// Platform numbers index PLATFORM_APPS directly, so the values with an entry run from
			// 1 to 5; entry 0 is null.
			String[] app = PLATFORM_APPS[mPlatforms.get(0)];
			// A copy is made so the generic intent stays untouched for the chooser fallback.
			Intent direct = new Intent(send);
			// With no activity class named, only the package is fixed and Android picks that app's
			// share activity; otherwise the exact activity is named.
			if (app[1] == null)
				direct.setPackage(app[0]);
			else
				direct.setClassName(app[0], app[1]);
			// resolveActivity gives null when the app is absent or cannot take text/plain, and the
			// chooser is then used instead of failing.
			if (mContext.getPackageManager().resolveActivity(direct, 0) != null) {
				mContext.startActivity(direct);
				return;
			}
		}
		mContext.startActivity(Intent.createChooser(send, "分享到"));
	}

	/** The summary (or the title when there is none), then the link and the picture, one a line. */
	private String getShareText() {
		// For example, summary "Sale", link L and picture P give three lines: Sale, L, P. Each
		// empty part is skipped together with its newline.
		StringBuilder text = new StringBuilder(TextUtils.isEmpty(mShareData.getSummary())
				? mShareData.getTitle() : mShareData.getSummary());
		if (!TextUtils.isEmpty(mShareData.getTargetUrl()))
			text.append("\n").append(mShareData.getTargetUrl());
		if (!TextUtils.isEmpty(mShareData.getImgUrl()))
			text.append("\n").append(mShareData.getImgUrl());
		return text.toString();
	}
}
