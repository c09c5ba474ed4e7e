/*
 * Robolectric tests for the goods screens: category lists, item details, the large-picture viewer,
 * a shop's page with its chat link, the user card and the agent application. Each test resets
 * StubServer and signs in first. It then follows the app from screen to screen, taking each
 * started intent with next() and opening it with open(). items() digs the item adapter out of a
 * pull-to-refresh list, pull() drives paging with synthetic touches, and every load is awaited
 * with waitUntil.
 */
package com.mirevo.application;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.application.adapter.MyBaseAdapter;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.api.ShopSetAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.pulltorefresh.library.PullToRefreshListView;
import com.mirevo.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The goods screens on the stub's seed, each opened with the intent the app builds for it. */
@RunWith(RobolectricTestRunner.class)
public class GoodsScreensTest {
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		ctx = NHApplication.getInstance();
		// Logging in through the API gives every test a session cookie, so screens that need a
		// signed-in user load without passing through LoginActivity.
		AccountAPI.userLogin(ctx, "13800000001", "123456");
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	static MyBaseAdapter<ShopItemListModel> items(View pullList) {
		// A list with header or footer views wraps its adapter in a HeaderViewListAdapter.
		// Unwrapping it gives the app's own adapter, whose getItem and getCount cover only the
		// items.
		ListAdapter a = ((PullToRefreshListView) pullList).getRefreshableView().getAdapter();
		return (MyBaseAdapter<ShopItemListModel>) (a instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** Drags the list as a finger does: up at its end (the next page) or down at its start (refresh). */
	static void pull(PullToRefreshListView list, boolean up) {
		// Selecting the last row (or row 0) puts the list at its end (or start), where the
		// pull-to-refresh view takes a drag as a page request rather than a scroll.
		list.getRefreshableView().setSelection(up ? list.getRefreshableView().getCount() - 1 : 0);
		// Lays the list out at its new position before the touches arrive.
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// An upward drag goes from y 600 to 100 and a downward one from 100 to 600. The middle
		// move at y 350 makes it a drag in steps rather than one jump.
		int from = up ? 600 : 100;
		int to = up ? 100 : 600;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, to, 0));
	}

	private Intent next(Activity a) {
		// Consumes the next started intent, or gives null when the activity started nothing, which
		// several tests assert.
		return shadowOf(a).getNextStartedActivity();
	}

	/** A category list as the 货源 tab opens it, loaded. */
	private AllItemActivity category(String catId, String styleId, String name, int count) {
		AllItemActivity a = open(AllItemActivity.class, new Intent(ctx, AllItemActivity.class)
				.putExtra("catid", catId).putExtra("styleid", styleId).putExtra("catname", name));
		// Waiting for the exact row count checks both that the first page has loaded and how many
		// items the stub's seed has for the category.
		waitUntil(() -> items(a.findViewById(R.id.pl_allitem)).getCount() == count);
		return a;
	}

	/** Taps the pictures of the first row with two pictures: the details screen's intent. */
	private Intent tapPictures(AllItemActivity a) {
		MyBaseAdapter<ShopItemListModel> adapter = items(a.findViewById(R.id.pl_allitem));
		int row = 0;
		while (adapter.getItem(row).getImages().length < 2)
			row++;
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pl_allitem)).getRefreshableView();
		// A row view built fresh by the adapter rather than taken from the screen. Clicking
		// position 0 of its picture grid is the tap that opens the details screen.
		View view = adapter.getView(row, null, list);
		((GridView) view.findViewById(R.id.gv_pics)).performItemClick(null, 0, 0);
		return next(a);
	}

	@Test
	public void styleFilterReopensTheListOnThatStyle() throws Exception {
		// Fills the local category and style table from the API first, so the filter grid below
		// has styles for the category.
		new ClassAndStyleDao(ctx).saveAll(AgentAPI.getItemSysParentClassAndStyle(ctx));
		AllItemActivity a = category("1", "0", "女装", 8);
		a.findViewById(R.id.titlebar_btnRight).performClick();
		GridView styles = (GridView) a.findViewById(R.id.grd_styles);
		assertEquals(View.VISIBLE, styles.getVisibility());
		// The count is the all-styles entry plus four styles.
		assertEquals("全部 and the four styles of 女装", 5, styles.getCount());
		// Position 1 is the first style after the all-styles entry. Its id 2 and the category and
		// style names joined by a dot go into the new intent.
		styles.performItemClick(null, 1, 0);
		Intent intent = next(a);
		assertEquals("2", intent.getStringExtra("styleid"));
		assertEquals("女装.韩版", intent.getStringExtra("catname"));
		// The filter replaces the list screen instead of stacking a second one on it.
		assertTrue(a.isFinishing());
		AllItemActivity b = open(AllItemActivity.class, intent);
		PullToRefreshListView list = (PullToRefreshListView) b.findViewById(R.id.pl_allitem);
		MyBaseAdapter<ShopItemListModel> rows = items(list);
		waitUntil(() -> rows.getCount() == 3);
		assertEquals("女装.韩版", ((TextView) b.findViewById(R.id.tv_title)).getText().toString());

		// past the end: the page stays the last one, for the next pull-up to ask again
		pull(list, true);
		waitUntil(() -> "最后一条数据".equals(ShadowToast.getTextOfLatestToast()) && !list.isRefreshing());
		assertEquals(1, (int) ReflectionHelpers.getField(b, "mPageIndex"));
		// a pull-down refresh keeps the fresh first page in page 1's cache
		int first = rows.getItem(0).getID();
		// Renaming the first item in the stub lets the refreshed page be told apart from the page
		// shown before.
		StubServer.api().find("items", "ID", first).addProperty("Name", "今日新款");
		pull(list, false);
		waitUntil(() -> "今日新款".equals(rows.getItem(0).getName()) && !list.isRefreshing());
		// The cache for this list's page 1 is written again from the refresh, so it now holds the
		// new name.
		assertTrue(CacheDirUtil.readString(CacheDirUtil.getCache(ctx, "all_item_1_2_1")).contains("今日新款"));
	}

	@Test
	public void pictureTapOpensTheLargePicturesAtTheCurrentPage() {
		Intent details = tapPictures(category("1", "0", "女装", 8));
		// Kept to compare with the picture URLs that the large viewer receives.
		String[] pictures = details.getStringArrayExtra("EXTRA_MORE");
		ItemDetailsActivity d = open(ItemDetailsActivity.class, details);
		ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
		// the item's details load from the server and are kept in its cache
		waitUntil(() -> CacheDirUtil.getCache(ctx, "produce_info_" + details.getIntExtra("EXTRA_ID", -1)).exists());
		// Two child pages mean both of the item's pictures are in the pager.
		waitUntil(() -> pager.getChildCount() == 2);
		// The click below is on child view 0, yet the expected index is 1: the index sent comes
		// from the pager's current page, not from which child was tapped.
		pager.setCurrentItem(1);
		// each page is the fragment's picture in the support library's wrapper
		((ViewGroup) pager.getChildAt(0)).getChildAt(0).performClick();
		Intent large = next(d);
		assertEquals(ItemImageViewActivity.class.getName(), large.getComponent().getClassName());
		assertEquals(1, large.getIntExtra(ItemImageViewActivity.SHOW_IMAGE_INDEX, -1));
		assertEquals(Arrays.asList(pictures),
				Arrays.asList(large.getStringArrayExtra(ItemImageViewActivity.SHOW_IMAGE_URLS)));
		ItemImageViewActivity v = open(ItemImageViewActivity.class, large);
		ViewPager big = (ViewPager) v.findViewById(R.id.itemimage_pager);
		// Both pictures and the start page pass through the intent into the viewer's own pager.
		assertEquals(2, big.getAdapter().getCount());
		assertEquals(1, big.getCurrentItem());
	}

	@Test
	public void applyingAsAgentRecordsItAndOpensApplySuccess() throws Exception {
		ItemDetailsActivity d = open(ItemDetailsActivity.class, tapPictures(category("1", "0", "女装", 8)));
		// Applying as agent from the details screen finishes it and opens the success screen.
		d.findViewById(R.id.btn_follow).performClick();
		waitUntil(d::isFinishing);
		assertEquals(ApplySuccessActivity.class.getName(), next(d).getComponent().getClassName());
		// Reading user 1002's shop through the API shows apply status 1 for the signed-in user
		// after the application.
		JSONObject shop = new JSONObject(ShopSetAPI.getShopCustomInfoByUserID(ctx, "1002"));
		assertEquals("pending", 1, shop.getInt("CurrentUserApplyStatuID"));
	}

	@Test
	public void shopPageShowsItsHeaderAndTodaysCountOpensAnItemAndChatsThroughTheTokenLogon() {
		ItemDetailsActivity d = open(ItemDetailsActivity.class, tapPictures(category("1", "0", "女装", 8)));
		d.findViewById(R.id.btn_toshop).performClick();
		ShopItemsActivity s = open(ShopItemsActivity.class, next(d));
		MyBaseAdapter<ShopItemListModel> adapter = items(s.findViewById(R.id.homedetail_pull_refresh_listview_items));
		// Nine items and the shop name in the title show that both the item page and the shop
		// header have loaded.
		waitUntil(() -> adapter.getCount() == 9 && "杭州女装厂直营".equals(
				((TextView) s.findViewById(R.id.tv_title)).getText().toString()));
		assertEquals("商品9/粉丝2",
				((TextView) s.findViewById(R.id.shop_item_head_item_agent_counts)).getText().toString());
		// The level row holds one view per level, five here.
		assertEquals("credit level 5", 5, ((LinearLayout) s.findViewById(R.id.shop_item_head_level)).getChildCount());
		ListView list = ((PullToRefreshListView) s.findViewById(R.id.homedetail_pull_refresh_listview_items))
				.getRefreshableView();
		// Rows are built outside the list. The first shows the day label with its count of two new
		// items, and the second hides the label.
		TextView first = (TextView) adapter.getView(0, null, list).findViewById(R.id.tv_data);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("上新了2款", first.getText().toString());
		assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.tv_data).getVisibility());

		// past the end: the page stays the last one; a pull-down keeps the fresh page 1 in its cache
		PullToRefreshListView pages = (PullToRefreshListView) s.findViewById(R.id.homedetail_pull_refresh_listview_items);
		pull(pages, true);
		waitUntil(() -> "最后一条数据".equals(ShadowToast.getTextOfLatestToast()) && !pages.isRefreshing());
		assertEquals(1, (int) ReflectionHelpers.getField(s, "mPageIndex"));
		StubServer.api().find("items", "ID", adapter.getItem(0).getID()).addProperty("Name", "今日新款");
		pull(pages, false);
		waitUntil(() -> "今日新款".equals(adapter.getItem(0).getName()) && !pages.isRefreshing());
		assertTrue(CacheDirUtil.readString(CacheDirUtil.getCache(ctx, "shop_10021")).contains("今日新款"));

		int row = 0;
		// Finds item 2002 by its id rather than by its position in the list.
		while (adapter.getItem(row).getID() != 2002)
			row++;
		((GridView) adapter.getView(row, null, list).findViewById(R.id.gv_pics)).performItemClick(null, 0, 0);
		Intent toItem = next(s);
		// The details intent carries the row's item id and name.
		assertEquals(2002, toItem.getIntExtra("EXTRA_ID", -1));
		assertEquals("韩版百褶半身裙", toItem.getStringExtra("EXTRA_TITLE"));
		ItemDetailsActivity d2 = open(ItemDetailsActivity.class, toItem);
		// then the item loaded from the stub: its intro and its two pictures
		waitUntil(() -> "高腰百褶，显瘦百搭".equals(((TextView) d2.findViewById(R.id.tv_title_name)).getText().toString())
				&& ((ViewPager) d2.findViewById(R.id.pager)).getChildCount() == 2);

		// The chat button hands PreviewActivity the shop's chat address with uid and sid in its
		// query.
		s.findViewById(R.id.shop_item_head_weixun).performClick();
		Intent chat = next(s);
		String url = "http://hznz.m.shop.vendor.example/chat/talk?uid=1002&sid=1001";
		assertEquals(url, chat.getStringExtra("url"));
		PreviewActivity p = open(PreviewActivity.class, chat);
		WebView web = (WebView) p.findViewById(R.id.preview_webview);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The WebView first loads the token logon page rather than the chat address: the token is
		// 32 hex digits and the chat address rides along as returnUrl.
		Uri logon = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("http://m.app.example/account/tokenlogon", logon.getScheme() + "://" + logon.getHost() + logon.getPath());
		assertTrue(logon.getQueryParameter("token").matches("[0-9a-f]{32}"));
		assertEquals(url, logon.getQueryParameter("returnUrl"));

		// a link after going back once opens as any link does
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A first link handled by the client before any back navigation.
		client.shouldOverrideUrlLoading(web, "http://hznz.m.shop.vendor.example/items");
		// Marking the WebView able to go back makes the back key step back in the page, shown by
		// the single goBack counted below, instead of closing the screen.
		shadowOf(web).setCanGoBack(true);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Reports the page reached by going back as finished, the state in which the next link
		// must load as usual.
		client.onPageFinished(web, url);
		client.shouldOverrideUrlLoading(web, "http://hznz.m.shop.vendor.example/about");
		// The link after going back loads in the same WebView.
		assertEquals("http://hznz.m.shop.vendor.example/about", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// signed out, the application fails: that is said, and no success screen opens
		SpManager.clearCookie();
		s.findViewById(R.id.shop_item_head_agent_this_shop).performClick();
		// Confirms the dialog that the agent button raises, which sends the application without a
		// cookie.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "登录超时，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// The failure shows the session-timeout toast and starts no screen.
		assertNull(next(s));
	}

	@Test
	public void userCardFromAnItemsUserSharesTheCard() {
		AllItemActivity a = category("1", "0", "女装", 8);
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pl_allitem)).getRefreshableView();
		MyBaseAdapter<ShopItemListModel> adapter = items(a.findViewById(R.id.pl_allitem));
		int row = 0;
		while (adapter.getItem(row).getUserID() != 1002)
			row++;
		// Tapping the user name on an item by user 1002 opens that user's card.
		adapter.getView(row, null, list).findViewById(R.id.tv_username).performClick();
		UserInfoActivity u = open(UserInfoActivity.class, next(a));
		TextView shopName = (TextView) u.findViewById(R.id.tv_shop_name);
		waitUntil(() -> "杭州女装厂直营".equals(shopName.getText().toString()));
		assertEquals("not yet applied: 申请代理 shows", View.VISIBLE, u.findViewById(R.id.btn_follow).getVisibility());
		u.findViewById(R.id.titlebar_btnRight).performClick();
		// The share button wraps an ACTION_SEND intent in a chooser, and the send intent is the
		// chooser's EXTRA_INTENT.
		Intent chooser = next(u);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("杭州女装厂", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start of the text is checked: the shop name, its description and then the card
		// address.
		assertTrue(text, text.startsWith("微铺号：杭州女装厂直营\n厂家直供 支持一件代发\nhttp://502.shop.example/usercard"));

		// signed out, the application fails: that is said, and the card stays
		SpManager.clearCookie();
		u.findViewById(R.id.btn_follow).performClick();
		waitUntil(() -> "登录超时，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// Unlike the details screen, the card stays open when the application fails.
		assertFalse(u.isFinishing());
		assertNull(next(u));
	}

	@Test
	public void applySuccessWithTheVendorAppConfirmsAndRemembers() {
		// Adds a package under the vendor app's name to Robolectric's package manager, so
		// ApplySuccessActivity finds the app installed and shows the confirm button with the
		// remember box.
		PackageInfo wp = new PackageInfo();
		wp.packageName = "com.mirevo.wp";
		shadowOf(ctx.getPackageManager()).installPackage(wp);
		ViewHub.isAppInstalledByPackageName(ctx, "com.mirevo.wp");
		ApplySuccessActivity s = open(ApplySuccessActivity.class, new Intent(ctx, ApplySuccessActivity.class));
		Button sure = (Button) s.findViewById(R.id.btn_appinstall);
		CheckBox remember = (CheckBox) s.findViewById(R.id.cb_remenber);
		assertEquals("确定", sure.getText().toString());
		assertEquals(View.VISIBLE, remember.getVisibility());
		// Ticking the box before confirming stores the remember flag that the next application
		// reads.
		remember.setChecked(true);
		sure.performClick();
		assertTrue(s.isFinishing());
		assertTrue(SpManager.getAppinstallRemenber(ctx, false));

		// remembered: the next application only says so
		ItemDetailsActivity d = open(ItemDetailsActivity.class, tapPictures(category("1", "0", "女装", 8)));
		// With the flag stored, applying again only toasts and finishes without opening the
		// success screen.
		d.findViewById(R.id.btn_follow).performClick();
		waitUntil(d::isFinishing);
		assertEquals("申请完成...", ShadowToast.getTextOfLatestToast());
		assertNull(next(d));
	}

	@Test
	public void applySuccessWithoutTheVendorAppOffersTheDownload() {
		// No vendor package is installed in this test, so the screen offers the download.
		ViewHub.isAppInstalledByPackageName(ctx, "com.mirevo.wp");
		ApplySuccessActivity s = open(ApplySuccessActivity.class, new Intent(ctx, ApplySuccessActivity.class));
		Button install = (Button) s.findViewById(R.id.btn_appinstall);
		assertEquals("立即安装", install.getText().toString());
		assertEquals(View.GONE, s.findViewById(R.id.cb_remenber).getVisibility());
		String url = "http://download.example/service/DownloadApp";

		// checkActivities(true) makes startActivity throw when no activity matches, as on a device
		// without a browser.
		shadowOf(s.getApplication()).checkActivities(true);
		install.performClick();
		ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// With no browser to open it, the click copies the download address to the clipboard.
		assertEquals("no browser: the address is copied", url, clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Adds an activity with a VIEW filter for http in the default category, which the implicit
		// view intent needs in order to resolve.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(browser, view);
		// Now the same click resolves and starts the view intent for the download address.
		install.performClick();
		Intent page = next(s);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(url, page.getDataString());
		// The screen stays open after sending the user to the download page.
		assertFalse(s.isFinishing());
	}
}
