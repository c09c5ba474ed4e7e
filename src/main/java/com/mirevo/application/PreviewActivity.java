/*
 * Opens a URL from the launching intent inside a WebView after signing the user in with a web
 * token. onCreate reads the url and title extras, clears session cookies and starts GetTokenTask.
 * That task fetches the token off the UI thread, then loads a token-login page that carries the
 * target as an encoded returnUrl. CustomWebViewClient keeps every navigation inside the view and
 * drives the title-bar loading spinner through myHandler. The isBackUrl flag links the back key to
 * the client, so a load met during back navigation becomes another step back.
 */
package com.mirevo.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.api.AccountAPI;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.FunctionHelper;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private PreviewActivity vThis = this;
	private WebView webView;
	private String normalUrl;
	private String normalTitle;
	private ImageView iconLoading;
	private Animation iconLoadingAnimation;
	private boolean isBackUrl;
	private LoadingDialog mloadingDialog;

	private static String shareJson; 
	private static final String TAG = "PreviewActivity";
	/**
	 * Message codes for myHandler: the first shows the spinner, the second hides it.
	 */
	private static int LoadingVisible = 4;
	private static int LoadingHidden = 5;
	/**
	 * Built with the activity, so this handler runs the spinner's show and hide messages on the
	 * thread that created the activity.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			Thread.currentThread().setName("PreviewActivity load webview");
			if (msg.what == LoadingVisible) {
				iconLoading.setAnimation(iconLoadingAnimation);
				iconLoadingAnimation.start();
				iconLoading.setVisibility(View.VISIBLE);
			} else if (msg.what == LoadingHidden) {
				iconLoading.setAnimation(null);
				iconLoadingAnimation.cancel();
				iconLoading.setVisibility(View.GONE);
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		Intent intent = getIntent();
		if (intent.hasExtra("url")) {
			normalUrl = intent.getStringExtra("url");
			// A missing or null extra becomes an empty string, so later length checks and URL
			// encoding never see null.
			normalUrl = normalUrl == null ? "" : normalUrl;
		} else {
			normalUrl = "";
		}
		if (intent.hasExtra("title")) {
			normalTitle = intent.getStringExtra("title");
			normalTitle = normalTitle == null ? "" : normalTitle;
		} else {
			normalTitle = "";
		}

		initView();
		// Session cookies are dropped so the token login below starts without an earlier session.
		CookieManager.getInstance().removeSessionCookie();
		new GetTokenTask(normalUrl).execute((Void) null);
 
	}

	long timeline;

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(normalTitle.length() > 0 ? normalTitle : "加载中");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);

		iconLoading = (ImageView) findViewById(R.id.titlebar_icon_loading);
		webView = (WebView) findViewById(R.id.preview_webview);

		WebSettings settings = webView.getSettings();
		String user_agent = settings.getUserAgentString();
		// Pages receive the default user agent with the app version added after a fixed marker.
		settings.setUserAgentString(user_agent + " hdd/"
				+ FunctionHelper.GetAppVersion(vThis));

		// 支持javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// 提高渲染优先级
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());

		iconLoadingAnimation = AnimationUtils.loadAnimation(vThis,
				R.anim.loading);
		iconLoadingAnimation.setInterpolator(new LinearInterpolator());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and sets isBackUrl, so the client treats the next
		// intercepted load as part of going back. The key closes the activity only when there is
		// no history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			isBackUrl = true;
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class GetTokenTask extends AsyncTask<Void, Void, String> {
		private String url = "";

		public GetTokenTask(String _url) {
			url = _url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Thread.currentThread().setName("GetTokenTask");
			iconLoading.setVisibility(View.VISIBLE); 
			timeline = System.currentTimeMillis();
		}

		@Override
		protected void onPostExecute(String result) {
			iconLoading.setVisibility(View.GONE);
			isBackUrl = false;
			timeline = System.currentTimeMillis();
			// Quotes are stripped from the token before use. If the fetch failed, the token is
			// empty and the login page is still requested with the return address.
			webView.loadUrl("http://m.app.example/account/tokenlogon?token="
					+ result.replace("\"", "") + "&returnUrl=" + Uri.encode(url)); 
		}

		@Override
		protected String doInBackground(Void... params) {
			String webToken = "";
			try {
				// Runs on the worker thread. Any failure is logged and leaves the empty token as
				// the result.
				webToken = AccountAPI.getWebToken(vThis);
				timeline = System.currentTimeMillis();
			} catch (Exception ex) {
				Log.e(TAG, "获取token失败");
				ex.printStackTrace();
			}
			return webToken;
		}
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// During back navigation, an intercepted load steps back again instead of loading, so
			// a page that redirects on arrival is passed over. Otherwise the URL loads in this
			// view. Returning true keeps every navigation in the WebView.
			if (isBackUrl) {
				isBackUrl = false;
				view.goBack();
			} else {
				isBackUrl = false;
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 
			myHandler.sendMessage(myHandler.obtainMessage(LoadingVisible));
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the flag when a page finishes stops later link taps from being treated as
			// back navigation.
			isBackUrl = false;
			myHandler.sendMessage(myHandler.obtainMessage(LoadingHidden));
		}

	}

}
