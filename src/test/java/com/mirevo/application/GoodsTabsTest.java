/*
 * Drives the goods-feed and share tabs of a real MainActivity under Robolectric against the stub
 * backend. setUp resets the stub and signs in the seed user before each test, so every test starts
 * from the same data and session. The feed test walks the paging, the end-of-data toast, a
 * pull-down refresh and its page cache, then the category grid's intents and how classes saved to
 * the local database widen that grid. The share test reads the clipboard and the started intents.
 * It registers activities in the shadow package manager, so that which apps resolve decides
 * whether a chooser or a direct send is started.
 */
package com.mirevo.application;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static com.mirevo.application.GoodsScreensTest.items;
import static com.mirevo.application.GoodsScreensTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.mirevo.application.adapter.MyBaseAdapter;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.pulltorefresh.library.PullToRefreshListView;
import com.mirevo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The 货源 and 分享 tabs of MainActivity on the stub's seed (24 items, newest first). */
@RunWith(RobolectricTestRunner.class)
public class GoodsTabsTest {
	/**
	 * The application instance, shared by the API calls, SpManager and the cache-file lookups
	 * below.
	 */
	private Context ctx;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Resetting first matters because the tests change stub data (renamed items, added
		// classes); without it one test's changes would reach the next.
		StubServer.reset();
		ctx = NHApplication.getInstance();
		// Signing in before the activity is built means MainActivity starts with a stored cookie
		// and user, so its start-up loads run as the seed user.
		AccountAPI.userLogin(ctx, "13800000001", "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void feedLoadsItsFirstAndNextPageAndOpensACategory() throws Exception {
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.scroll_view);
		MyBaseAdapter<ShopItemListModel> adapter = items(feed);
		// The first page holds 20 of the 24 seed items; waitUntil polls because the feed loads off
		// the main thread.
		waitUntil(() -> adapter.getCount() == 20);
		assertEquals("newest first", 2021, adapter.getItem(0).getID());

		// A pull-up asks for the next page, taking the count from 20 to all 24.
		pull(feed, true);
		waitUntil(() -> adapter.getCount() == 24);
		// past the end: the page stays the last one, for the next pull-up to ask again
		pull(feed, true);
		// Waiting for refreshing to stop as well as for the toast makes sure the page index read
		// next is the settled one.
		waitUntil(() -> "最后一条数据".equals(ShadowToast.getTextOfLatestToast()) && !feed.isRefreshing());
		// The tag follows the "android:switcher:<pager id>:<position>" form of the pager's
		// fragments, position 0 being the goods tab; pageindex is read by reflection and stays 2
		// after the empty third request.
		Fragment goods = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		assertEquals(2, (int) ReflectionHelpers.getField(goods, "pageindex"));
		// a pull-down refresh keeps the fresh first page in page 1's cache
		StubServer.api().find("items", "ID", 2021).addProperty("Name", "今日新款");
		pull(feed, false);
		waitUntil(() -> "今日新款".equals(adapter.getItem(0).getName()) && !feed.isRefreshing());
		// hotspot_cache1 is the cache file for page 1, so the refreshed name must be written there
		// too.
		assertTrue(CacheDirUtil.readString(CacheDirUtil.getCache(ctx, "hotspot_cache1")).contains("今日新款"));

		GridView classes = (GridView) main.findViewById(R.id.grd_class1);
		assertEquals("the built-in seven and 入驻", 8, classes.getCount());
		// Position 1 must open AllItemActivity with catid "35"; that activity is then built from
		// the same intent, so its 4 items and its title come from this extra.
		classes.performItemClick(null, 1, 0);
		Intent category = shadowOf(main).getNextStartedActivity();
		assertEquals(AllItemActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("35", category.getStringExtra("catid"));
		AllItemActivity a = Robolectric.buildActivity(AllItemActivity.class, category).setup().get();
		MyBaseAdapter<ShopItemListModel> men = items(a.findViewById(R.id.pl_allitem));
		waitUntil(() -> men.getCount() == 4);
		assertEquals("男装", ((android.widget.TextView) a.findViewById(R.id.tv_title)).getText().toString());

		// The last tile, position 7, opens a post rather than a category.
		classes.performItemClick(null, 7, 0);
		Intent settle = shadowOf(main).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), settle.getComponent().getClassName());
		assertEquals(61385, settle.getIntExtra("EXTRA_TID", 0));

		// with the classes the start stores, a new one without an icon of its own among them
		JsonObject sport = StubServer.api().find("classes", "ClassID", 1).deepCopy();
		// The copy is deep, so changing its id and name leaves the seed's class 1 untouched; after
		// the classes are saved, a freshly built MainActivity reads them and shows 9 tiles instead
		// of 8.
		sport.addProperty("ClassID", 160);
		sport.addProperty("ClassName", "运动");
		StubServer.api().list("classes").add(sport);
		new ClassAndStyleDao(ctx).saveAll(AgentAPI.getItemSysParentClassAndStyle(ctx));
		MainActivity stored = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(9, ((GridView) stored.findViewById(R.id.grd_class1)).getCount());
	}

	@Test
	public void shareTabCopiesTheShopAddressAndSendsToTheInstalledPlatformApp() {
		// The address the share tab builds; the wait for the stored shop domain comes first,
		// because the domain is loaded during start-up.
		String shopUrl = "http://xiaomi.m.shop.vendor.example/";
		waitUntil(() -> "xiaomi".equals(SpManager.getShopDomain(ctx)));
		main.findViewById(R.id.tv_share_to_copy_circle).performClick();
		ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(shopUrl, clip.getPrimaryClip().getItemAt(0).getText().toString());

		// as a phone does: an app that is not installed cannot be started
		shadowOf(main.getApplication()).checkActivities(true);
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		// Only the chooser is registered here, so the direct send cannot resolve and the chooser
		// is what gets started.
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(chooser, choose);
		main.findViewById(R.id.tv_share_to_wx_friend).performClick();
		assertEquals("no WeChat: the chooser", Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

		// Registering a text/plain ACTION_SEND filter for this package makes a direct send
		// resolve, so the next share targets that package.
		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(qq);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			send.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// addDataType declares a checked exception; wrapping it turns a bad MIME type into a
			// test failure.
			throw new AssertionError(e);
		}
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(qq, send);

		((EditText) main.findViewById(R.id.recruit_agent_text)).setText("今天上新二十款");
		main.findViewById(R.id.tv_share_to_qq_circle).performClick();
		Intent shared = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("com.tencent.mobileqq", shared.getPackage());
		String text = shared.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the typed message first, then a newline and the shop address.
		assertTrue(text, text.startsWith("今天上新二十款") && text.contains("\n" + shopUrl));
	}
}
