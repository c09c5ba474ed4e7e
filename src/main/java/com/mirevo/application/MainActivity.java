/*
 * Hosts the main screen: it builds a five-tab pager, starts two background loads for shop and user
 * data, listens for connectivity changes and starts an update check. Each load runs through the
 * inner Task. Its doInBackground calls a loader that returns either a model or a string beginning
 * with the error prefix. Its onPostExecute then shows the error text as a toast, or passes the
 * model to the matching handler on the UI thread. Connectivity broadcasts call initNetworkTactics,
 * which sets the shared Const upload and download sizes from the kind of network in use. The
 * receiver registered in onCreate is unregistered in onDestroy.
 */
package com.mirevo.application;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.api.ShopSetAPI;
import com.mirevo.application.broadcast.ConnectionChangeReceiver;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ShopInfoModel;
import com.mirevo.application.model.TabModel;
import com.mirevo.application.model.UserModel;
import com.mirevo.application.pageindicator.TabPageIndicator;
import com.mirevo.application.pageradapter.BasePagerAdapter;
import com.mirevo.application.task.CheckUpdateTask;
import com.mirevo.fragment.TogetherFragment;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Marks a loader result as an error message rather than a model; onPostExecute strips it and
	 * shows the rest as a toast.
	 */
	private static final String ERROR_PREFIX = "error:";
	private Context mContext = this;
	private TabPageIndicator indicator;
	private LoadingDialog loadingDialog = null;
	private ConnectionChangeReceiver mConnectionChangeReceiver;
	/**
	 * Sentinel meaning no network has been seen yet; after that it holds the last subtype, so a
	 * toast appears only when the subtype changes.
	 */
	private int mLastNetworkType = -100;
	/**
	 * Kept so userInfoLoaded can refresh the user view once the account data arrives.
	 */
	private MeFragment meFragment;
	private AppUpdate mAppUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		loadingDialog = new LoadingDialog(mContext);
		mAppUpdate = AppUpdateService.getAppUpdate(this);
		init();
		initData();
		
		this.mConnectionChangeReceiver = new ConnectionChangeReceiver();
		this.mConnectionChangeReceiver
				.setListener(new ConnectionChangeReceiver.Listener() {
					public void onChange(boolean isAvailable) {
						initNetworkTactics();
					}
				});
		// Every connectivity change re-runs initNetworkTactics; onDestroy unregisters this
		// receiver, so the two calls must stay paired.
		registerReceiver(this.mConnectionChangeReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));

		ViewHub.isAppInstalledByPackageName(mContext, "com.mirevo.wp");
		Log.e("test", "main oncreate");
		new CheckUpdateTask(mContext, mAppUpdate, false,
				false).execute();
	}

	private void init() {
		initTabs();
	}

	private void initData() {
		// Shop info runs on the default serial executor and user info on the thread pool, so the
		// two requests do not wait on each other.
		new Task(Step.LOAD_SHOP_INFO).execute();
		new Task(Step.LOAD_USER_INFO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {
		ViewHub.showExitDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			StatService.onResume(this);
			mAppUpdate.callOnResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			mAppUpdate.callOnPause();
			StatService.onPause(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.mConnectionChangeReceiver);
	}

	private void initTabs() {
		BasePagerAdapter adapter = new BasePagerAdapter(
				getSupportFragmentManager());
		List<TabModel> tabs = new ArrayList<TabModel>();

		TabModel hotspotTab = new TabModel();
		hotspotTab.setFragment(HotspotFragment.newInstance());
		hotspotTab.setIconResId(R.drawable.tab_hotspot);
		hotspotTab.setPageTitle("货源");

		TabModel togetherTab = new TabModel();
		togetherTab.setFragment(new TogetherFragment());
		togetherTab.setIconResId(R.drawable.tab_tuan);
		togetherTab.setPageTitle("团批");

		TabModel weBizTab = new TabModel();
		weBizTab.setFragment(WeBizFragment.newInstance());
		weBizTab.setIconResId(R.drawable.tab_webiz);
		weBizTab.setPageTitle("微商圈");

		TabModel shareTab = new TabModel();
		shareTab.setFragment(ShareFragment.newInstance());
		shareTab.setIconResId(R.drawable.tab_webiz);
		shareTab.setPageTitle("分享");

		TabModel meTab = new TabModel();
		meFragment = MeFragment.newInstance();
		meTab.setFragment(meFragment);
		meTab.setIconResId(R.drawable.tab_me);
		meTab.setPageTitle("我的");

		tabs.add(hotspotTab);
		tabs.add(togetherTab);
		tabs.add(weBizTab);
		tabs.add(shareTab);
		tabs.add(meTab);

		adapter.setTabs(tabs);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// With five tabs, a limit of 4 keeps every tab's fragment alive, so switching tabs does
		// not recreate them.
		pager.setOffscreenPageLimit(4);

		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}

	public int getTabHeight()
	{
		// Returns 0 while the indicator is still unset, for example before initTabs has run.
		return indicator == null ? 0 : indicator.getHeight();
	}
	
	private void initNetworkTactics() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// With no active network, or with background data turned off, it only shows a toast and
		// leaves both sizes and the last subtype unchanged.
		if ((info == null) || (!connectivity.getBackgroundDataSetting())) {
			Toast.makeText(mContext, "网络未连接", Toast.LENGTH_LONG).show();
			return;
		}
		int netType = info.getType();
		int netSubtype = info.getSubtype();
		// On the first call the last subtype is seeded from the current one, so the first network
		// detected shows no toast.
		if (this.mLastNetworkType == -100)
			this.mLastNetworkType = netSubtype;
		// Weight 1 is Wi-Fi, -1 is GPRS, EDGE or CDMA, and 0 covers non-roaming UMTS and any other
		// network.
		int networkWeight = 0;
		if (netType == ConnectivityManager.TYPE_WIFI) {
			networkWeight = 1;
			if (this.mLastNetworkType != netSubtype)
				Toast.makeText(mContext, "当前使用 WIFI 环境", Toast.LENGTH_LONG)
						.show();
		} else if ((netType == ConnectivityManager.TYPE_MOBILE)
				&& (netSubtype == TelephonyManager.NETWORK_TYPE_UMTS)
				&& (!telephony.isNetworkRoaming())) {
			networkWeight = 0;
			if (this.mLastNetworkType != netSubtype)
				Toast.makeText(mContext, "当前使用 3G 环境", Toast.LENGTH_LONG)
						.show();
		} else if ((netSubtype == TelephonyManager.NETWORK_TYPE_GPRS)
				|| (netSubtype == TelephonyManager.NETWORK_TYPE_EDGE)
				|| (netSubtype == TelephonyManager.NETWORK_TYPE_CDMA)) {
			networkWeight = -1;
			if (this.mLastNetworkType != netSubtype)
				Toast.makeText(mContext, "当前使用 2G 环境", Toast.LENGTH_LONG).show();
		} else {
			networkWeight = 0;
			if (this.mLastNetworkType != netSubtype)
				Toast.makeText(mContext, "未识别网络环境", Toast.LENGTH_LONG).show();
		}
		// Example: an EDGE connection gives weight -1, so the upload maximum becomes 80 and the
		// download size 11; Wi-Fi gives 120 and 22.
		switch (networkWeight) {
		default:
			break;
		case -1:
			Const.UPLOAD_ITEM_MAX_SIZE = 80;
			Const.DOWNLOAD_ITEM_SIZE = 11;
			break;
		case 0:
			Const.UPLOAD_ITEM_MAX_SIZE = 100;
			Const.DOWNLOAD_ITEM_SIZE = 18;
			break;
		case 1:
			Const.UPLOAD_ITEM_MAX_SIZE = 120;
			Const.DOWNLOAD_ITEM_SIZE = 22;
			break;
		}
		// Recorded after the toasts so the next broadcast compares against this subtype.
		this.mLastNetworkType = netSubtype;
	}

	/**
	 * Runs on the worker thread; a null model or any exception becomes an error string, so
	 * onPostExecute always gets a value instead of an exception.
	 */
	private Object loadShopInfo() {
		Object result;
		try {
			ShopInfoModel model = ShopSetAPI.getShopInfo(mContext);
			if (model == null) {
				result = ERROR_PREFIX + "没有找到店铺信息";
			} else {
				result = model;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = ERROR_PREFIX + ex.getMessage();
		}
		return result;
	}

	/**
	 * Reached only when the result carries no error prefix; copies the shop fields into stored
	 * preferences for other screens to read.
	 */
	private void shopInfoLoaded(Object result) {
		ShopInfoModel shopInfo = (ShopInfoModel) result;
		SpManager.setShopId(this, shopInfo.getShopID());
		SpManager.setShopName(this, shopInfo.getName());
		SpManager.setShopBanner(this, shopInfo.getBanner());
		SpManager.setShopDomain(this, shopInfo.getDomain());
		SpManager.setShopLogo(this, shopInfo.getLogo());
		SpManager.setUserName(this, shopInfo.getUserName());
	}

	private void userInfoLoaded(Object result) {
		if (result != null) {
			UserModel user = (UserModel) result;
			if (!TextUtils.isEmpty(user.getUserName())) {
				// Push setup starts only when the loaded user has a non-empty user name.
				NHApplication.getInstance().initJPush();
			}
			if (meFragment != null) {
				meFragment.initUserInfoView();
			}
		}
	}

	/**
	 * Stores the user before the null check, so a null result is written to preferences too; then
	 * it returns the model or an error string.
	 */
	private Object loadUserInfo() {
		Object result;
		try {
			UserModel user = AccountAPI.getUserInfo(mContext);
			SpManager.setUserInfo(this, user);
			if (user == null) {
				result = ERROR_PREFIX + "没有找到个人";
			} else {
				result = user;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = ERROR_PREFIX + ex.getMessage();
		}
		return result;

	}

	private enum Step {
		LOAD_USER_INFO, LOAD_SHOP_INFO
	}

	/**
	 * Runs one Step: its loader on a worker thread, then its result handler on the UI thread.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {

			switch (mStep) {
			case LOAD_USER_INFO:
				break;
			case LOAD_SHOP_INFO:
				break;
			default:
				break;
			}

		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result;
			try {
				switch (mStep) {
				case LOAD_USER_INFO:
					result = loadUserInfo();
					break;
				case LOAD_SHOP_INFO:
					result = loadShopInfo();
					break;
				default:
					result = null;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Catches anything the loaders let escape and reports it with the same error
				// prefix.
				result = ERROR_PREFIX + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Closes the loading dialog if something else has shown it; this Task never opens it.
			if (loadingDialog.isShowing())
				loadingDialog.stop();
			if (result instanceof String
					&& ((String) result).startsWith(ERROR_PREFIX)) {
				// replace removes every occurrence of the prefix, not only the leading one, so
				// "error:timeout" is shown as "timeout".
				String msg = ((String) result).replace(ERROR_PREFIX, "");
				ViewHub.showLongToast(mContext, msg);
				return;
			}
			// Only results that are not error strings get here, and each one goes to the handler
			// for the Step that loaded it.
			switch (mStep) {
			case LOAD_USER_INFO:
				userInfoLoaded(result);
				break;
			case LOAD_SHOP_INFO:
				shopInfoLoaded(result);
				break;
			default:
				break;
			}
		}
	}
}
