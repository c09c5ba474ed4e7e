/*
 * Shows one product's details. initView fills the title, name, retail price and up to five
 * pictures straight from the launching Intent. initData then starts a Task that reloads the
 * product by mId and redraws those views through onShopItemLoaded: first from a cached JSON copy
 * via publishProgress, then from AgentAPI.getItemDetail. A separate thread calls
 * AgentAPI.getshopitems for the shop user id. The follow button runs an APPLY_AGENT Task, the shop
 * button opens ShopItemsActivity, and tapping a picture opens ItemImageViewActivity with the
 * collected base URLs.
 */
package com.mirevo.application;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirevo.application.adapter.SlidePicPagerAdapter;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Utils;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ShopItemModel;
import com.mirevo.library.controls.FlowIndicator;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.library.helper.ImageUrlExtends;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 商品详情
 * 
 */
public class ItemDetailsActivity extends FragmentActivity implements View.OnClickListener {
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_PRICE = "EXTRA_PRICE";
	public static final String EXTRA_MORE = "EXTRA_MORE";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_NAME = "EXTRA_NAME";

	private Context mContext = this;
	private TextView mTvTitle, mShopdep, mSupplyPrice, mPrice;
	private LoadingDialog mDialog;
	private String mName;
	private int mId;
	/**
	 * Shop owner's user id, first read from the Intent's "Userid" int extra (-1 when absent) and
	 * then replaced by the loaded item's user id; the apply and shop-button actions send whatever
	 * value it holds at that moment.
	 */
	private int mShopUserid;
	private ViewPager mPager;

	private SlidePicPagerAdapter mPagerAdapter;
	private FlowIndicator mLayoutIndicator;
	/**
	 * Formats prices with two decimals and at least one integer digit, so 0.5 becomes "0.50" and
	 * 12 becomes "12.00".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private ShopItemModel mShopItem;
	private String mUserName;
	/**
	 * Raw image paths from before ImageUrlExtends expansion, appended by the Intent load and by
	 * every onShopItemLoaded call, so the same path can appear more than once; the picture click
	 * handler passes the list through Utils.removeDuplicate.
	 */
	private ArrayList<String> mBasePicUrls = new ArrayList<String>();
	private Html.ImageGetter imageGetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_items_detail);
		// Treats each image source string as an integer drawable resource id and sizes the
		// drawable to 30 by 30 pixels; a non-numeric source makes parseInt throw
		// NumberFormatException.
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {

				int rId = Integer.parseInt(source);
				Drawable drawable = mContext.getResources().getDrawable(rId);
				drawable.setBounds(0, 0, 30, 30);
				return drawable;

			}
		};
		// initView must run before initData: the Task reads mId and the thread reads mShopUserid,
		// both set from the Intent there, and onShopItemLoaded needs the views and pager adapter
		// created there.
		initView();
		initData();
	}

	private void initData() {
		new Task(Step.LOAD_SHOP_ITEM).execute();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Requests page 1 with 20 entries for the shop user id known at start, which
					// is the Intent's value because the item load has not finished; the result is
					// not kept and exceptions are only printed.
					AgentAPI.getshopitems(mContext, 1, 20, mShopUserid + "", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Runs up to twice per load: from onProgressUpdate with the cached copy and from onPostExecute
	 * with the network copy. The pager list is rebuilt each time, so it shows the latest copy's
	 * first five images, while mBasePicUrls keeps growing.
	 */
	private void onShopItemLoaded(ShopItemModel item) {
		ArrayList<String> urls = new ArrayList<String>();
		mShopdep.setText(item.getIntroOrName());
		mPrice.setText("零售价  ￥" + df.format(item.getRetailPrice()));
		mShopUserid = item.getUserId();
		int url_index = 0;
		for (String url : item.getImages()) {
			String fullUrl = ImageUrlExtends.getImageUrl(url, 15);
			urls.add(fullUrl);
			mBasePicUrls.add(url);
			url_index++;
			// Stops after the fifth image: url_index becomes 5 after the fifth add, and 5 > 4
			// breaks the loop.
			if (url_index > 4) {
				break;
			}
		}
		mPagerAdapter.setData(urls);
		mPagerAdapter.notifyDataSetChanged();
		mLayoutIndicator.setMaxNum(urls.size());
	}

	private void initView() {
		initTitleBar();
		Intent intent = getIntent();
		mId = intent.getIntExtra(EXTRA_ID, -1);
		mUserName = intent.getStringExtra(EXTRA_NAME);
		mShopUserid = intent.getIntExtra("Userid", -1);
		mTvTitle.setText(mUserName);
		mName = intent.getStringExtra(EXTRA_TITLE);
		mDialog = new LoadingDialog(mContext);
		mPager = (ViewPager) findViewById(R.id.pager);
		mLayoutIndicator = (FlowIndicator) findViewById(R.id.layout_indicator);
		mShopdep = (TextView) findViewById(R.id.tv_title_name);
		mShopdep.setText(mName);
		mSupplyPrice = (TextView) findViewById(R.id.tv_Supply_price);
		mSupplyPrice.setText("供货价    代理可见");
		String priceText = intent.getStringExtra(EXTRA_PRICE);

		mPrice = (TextView) findViewById(R.id.tv_real_price);

		// Double.parseDouble throws on a missing or non-numeric EXTRA_PRICE, so callers must pass
		// a numeric string such as "12.5", shown as "零售价  ￥12.50".
		mPrice.setText("零售价  ￥" + df.format(Double.parseDouble(priceText)));

		ArrayList<String> urls = new ArrayList<String>();
		String[] images = intent.getStringArrayExtra(EXTRA_MORE);
		findViewById(R.id.btn_follow).setOnClickListener(this);
		findViewById(R.id.btn_toshop).setOnClickListener(this);
		// Keeps the FlowIndicator's highlighted dot in step with the visible page.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mLayoutIndicator.setSelectedPos(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mPagerAdapter = new SlidePicPagerAdapter(getSupportFragmentManager());
		mPagerAdapter.setPicZoomable(false);
		mPager.setAdapter(mPagerAdapter);
		int url_index = 0;

		// Same five-image cap as onShopItemLoaded; with no EXTRA_MORE array the pager starts empty
		// until the Task fills it.
		if (images != null) {
			for (String url : images) {
				String fullUrl = ImageUrlExtends.getImageUrl(url, 15);
				urls.add(fullUrl);
				mBasePicUrls.add(url);
				url_index++;
				if (url_index > 4) {
					break;
				}
			}
		}

		mPagerAdapter.setData(urls);
		mPagerAdapter.notifyDataSetChanged();
		mLayoutIndicator.setMaxNum(urls.size());
		mPagerAdapter.setOnItemClickLitener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ItemImageViewActivity.class);
				// The current page index goes along with the de-duplicated base URL list, and
				// ItemImageViewActivity opens at that index.
				intent.putExtra(ItemImageViewActivity.SHOW_IMAGE_INDEX, mPager.getCurrentItem());
				intent.putExtra(ItemImageViewActivity.SHOW_IMAGE_URLS,
						Utils.removeDuplicate(mBasePicUrls).toArray(new String[0]));
				startActivity(intent);
			}
		});
	}

	private void initTitleBar() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			this.finish();
			break;
		case R.id.btn_follow:
			new Task(Step.APPLY_AGENT).execute();
			break;

		case R.id.btn_toshop:
			Intent detail = new Intent(mContext, ShopItemsActivity.class);
			// The user id goes out as a String extra, and this activity's own "shopName" extra is
			// forwarded as "ShopName"; finish() then closes the details screen so Back does not
			// return to it.
			detail.putExtra("Userid", mShopUserid + "");
			detail.putExtra("Username", mUserName);
			detail.putExtra("ShopName", getIntent().getStringExtra("shopName"));
			mContext.startActivity(detail);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs one Step off the UI thread. An exception becomes "error:" plus its message, so a
	 * message "timeout" returns "error:timeout" and onPostExecute shows "timeout" as a toast. Only
	 * LOAD_SHOP_ITEM and APPLY_AGENT have branches; any other step returns null and onPostExecute
	 * does nothing for it.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {

			switch (mStep) {
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread after publishProgress and draws whatever mShopItem holds at
			// that moment.
			onShopItemLoaded(mShopItem);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				switch (mStep) {
				case LOAD_SHOP_ITEM:
					// 先从缓存中读取
					File cacheFile = CacheDirUtil.getCache(getApplicationContext(), "produce_info_" + mId);
					// The cache file is keyed by product id, for example "produce_info_42" for mId
					// 42; a JSON copy that parses to non-null is drawn at once through
					// publishProgress, before the network request.
					if (cacheFile.exists()) {
						mShopItem = GsonHelper
								.jsonToObject(CacheDirUtil.readString(cacheFile), ShopItemModel.class);
						if (mShopItem != null) {
							this.publishProgress();
						}
					}
					// AgentAPI.getItemDetail receives the cache file along with the id; the item
					// it returns becomes the Task result drawn in onPostExecute.
					mShopItem = AgentAPI.getItemDetail(mContext, mId, cacheFile);
					return mShopItem;

				case APPLY_AGENT:
					AgentAPI.applyAgent(mContext, mShopUserid + "", "");
					break;
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return "error:" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {

			if (result instanceof String && ((String) result).startsWith("error:")) {
				ViewHub.showLongToast(mContext, ((String) result).replace("error:", ""));
			} else {
				switch (mStep) {
				case LOAD_SHOP_ITEM:
					onShopItemLoaded((ShopItemModel) result);
					break;
				case APPLY_AGENT:
					// After a successful application, a toast appears only when package
					// com.mirevo.wp is installed and SpManager.getAppinstallRemenber returns true;
					// otherwise ApplySuccessActivity opens. The screen closes in both cases.
					if (ViewHub.isAppInstalledByPackageName(mContext, "com.mirevo.wp")
							&& SpManager.getAppinstallRemenber(mContext, false)) {
						ViewHub.showLongToast(mContext, "申请完成...");
					} else {
						Intent intent = new Intent(mContext, ApplySuccessActivity.class);
						startActivity(intent);
					}

					finish();
					break;
				}

			}
		}
	}

	private enum Step {
		LOAD_SHOP_ITEM, APPLY_AGENT, LOAD_SHOP_INFO, ADD_TO_CART, BUY, FAVORITE_ITEM, REMOVE_FAVORITE_ITEM
	}

}
