/*
 * Lets the user edit a promotion text and share their shop to one of several social platforms, or
 * copy the shop address. Each share button maps to a platform key. shareShop reads the current
 * text, builds the shop address from the stored shop domain, adds the stored logo as the image and
 * hands a ShareEntity to MirevoShare with the platform's numeric id. The activity is captured in
 * onCreate, before the view exists, and every click handler uses it.
 */
package com.mirevo.application;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.application.common.MirevoShare;
import com.mirevo.application.data.SpManager;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.ImageUrlExtends;

public class ShareFragment extends Fragment implements View.OnClickListener {

	private View						mContentView;
	private FragmentActivity			mActivity;
	private LoadingDialog				mDlg;
	private EditText					recruit_agent_text;
	private String 					raText;
	private TextView					mTvfriend, mTvfriendcircle, mTvsinacircle,
			mTvsharetocopycircle, mTvtvsharetoqzonecircle,
			mTvtvsharetoqqcircle;

	/**
	 * Platform keys that onClick passes to shareShop, where they are matched with equals.
	 */
	private static final String			QQ = "qq";
	private static final String			QZONE = "zone";
	private static final String			SINA = "sina";
	private static final String			WX_FRIENDS = "Wechat";
	private static final String			WX_MOMENTS = "WechatMoments";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.frgm_shareapp, container,
				false);
		initView();
		return mContentView;
	}

	public static ShareFragment newInstance() {
		return new ShareFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here so the clipboard, preference and share calls have a Context once the view is
		// built.
		mActivity = getActivity();
	}

	private void initView() {
		recruit_agent_text = (EditText) mContentView.findViewById(R.id.recruit_agent_text);
		// Default promotion text placed in the editable field; shareShop shares whatever the field
		// holds at click time.
		raText = "我发财啦，因为安装了货多多，duang，再也不愁没有爆品卖了！duang，又成交了一单！！！";
	 
		mTvfriend = (TextView) mContentView
				.findViewById(R.id.tv_share_to_wx_friend);
		mTvfriendcircle = (TextView) mContentView
				.findViewById(R.id.tv_share_to_friend_circle);
		mTvsinacircle = (TextView) mContentView
				.findViewById(R.id.tv_share_to_sina_circle);
		mTvtvsharetoqqcircle = (TextView) mContentView
				.findViewById(R.id.tv_share_to_qq_circle);
		mTvtvsharetoqzonecircle = (TextView) mContentView
				.findViewById(R.id.tv_share_to_qzone_circle);
		mTvsharetocopycircle = (TextView) mContentView
				.findViewById(R.id.tv_share_to_copy_circle);
		mTvfriend.setOnClickListener(this);
		mTvfriendcircle.setOnClickListener(this);
		mTvsinacircle.setOnClickListener(this);
		mTvtvsharetoqqcircle.setOnClickListener(this);
		mTvtvsharetoqzonecircle.setOnClickListener(this);
		mTvsharetocopycircle.setOnClickListener(this);
		
		recruit_agent_text.setText(raText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_share_to_wx_friend:
			shareShop(WX_FRIENDS);
			break;
		case R.id.tv_share_to_friend_circle:
			shareShop(WX_MOMENTS);
			break;
		case R.id.tv_share_to_sina_circle:
			shareShop(SINA);
			break;
		case R.id.tv_share_to_qq_circle:
			shareShop(QQ);
			break;
		case R.id.tv_share_to_qzone_circle:
			shareShop(QZONE);
			break;
		case R.id.tv_share_to_copy_circle:
			// Copying puts the shop address, not the edited text, on the clipboard. Any failure is
			// only logged, so this click cannot crash the fragment.
			try {
				ClipboardManager cmb = (ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				String shopUrl = String.format("http://%s.m.shop.vendor.example/", SpManager.getShopDomain(mActivity));
				ClipData clip = ClipData.newPlainText("label", shopUrl);
				cmb.setPrimaryClip(clip);
				Toast.makeText(mActivity , "您的微铺地址已复制，长按粘贴即可",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Log.i("tag", "复制到剪贴板失败");
			}
			break;
		}

	}

	private void shareShop(String platform) {
		// The field is read at click time, so edits made after the view was built are the ones
		// shared.
		raText = recruit_agent_text.getText().toString();
		// The shop address is formed by putting the stored shop domain in front of a fixed host.
		String shopUrl = String.format("http://%s.m.shop.vendor.example/", SpManager.getShopDomain(mActivity));
		String shopName = raText;
		String imageUrl_upyun = SpManager.getShopLogo(mActivity);
		// The logo path from preferences becomes a full image URL. An empty result leaves the
		// entity without an image.
		String imageUrl = ImageUrlExtends.getImageUrl(imageUrl_upyun, 3);
		ShareEntity mShareData = new ShareEntity();

		if (platform.equals(WX_MOMENTS) || platform.equals(SINA))
			mShareData.setTitle(raText);
		else
			mShareData.setTitle(shopName);
		mShareData.setSummary(raText);
		mShareData.setTargetUrl(shopUrl);
		if (!TextUtils.isEmpty(imageUrl))
			mShareData.setImgUrl(imageUrl);

		MirevoShare share = new MirevoShare(mActivity, mShareData);
		share.setShareType(1);
		// At most one platform is added. A key that matches none of these adds nothing before show
		// is called.
		if (platform.equals(WX_MOMENTS)) {
			share.addPlatforms(2);
		} else if (platform.equals(WX_FRIENDS)) {
			share.addPlatforms(1);
		} else if (platform.equals(SINA)) {
			share.addPlatforms(5);
		} else if (platform.equals(QQ)) {
			share.addPlatforms(3);
		} else if (platform.equals(QZONE)) {
			share.addPlatforms(4);
		}
		share.show();
	}
}
