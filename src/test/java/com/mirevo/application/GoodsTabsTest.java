package com.mirevo.application;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static com.mirevo.application.GoodsScreensTest.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.mirevo.application.adapter.MyBaseAdapter;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.pulltorefresh.library.PullToRefreshListView;
import com.mirevo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 货源 and 分享 tabs of MainActivity on the stub's seed (24 items, newest first). */
@RunWith(RobolectricTestRunner.class)
public class GoodsTabsTest {
	private Context ctx;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		ctx = NHApplication.getInstance();
		AccountAPI.userLogin(ctx, "13800000001", "123456");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void feedLoadsItsFirstAndNextPageAndOpensACategory() {
		PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.scroll_view);
		MyBaseAdapter<ShopItemListModel> adapter = items(feed);
		waitUntil(() -> adapter.getCount() == 20);
		assertEquals("newest first", 2021, adapter.getItem(0).getID());

		feed.getRefreshableView().setSelection(adapter.getCount());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 560, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 100, 0));
		feed.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
		waitUntil(() -> adapter.getCount() == 24);

		GridView classes = (GridView) main.findViewById(R.id.grd_class1);
		assertEquals("the built-in seven and 入驻", 8, classes.getCount());
		classes.performItemClick(null, 1, 0);
		Intent category = shadowOf(main).getNextStartedActivity();
		assertEquals(AllItemActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("35", category.getStringExtra("catid"));
		AllItemActivity a = Robolectric.buildActivity(AllItemActivity.class, category).setup().get();
		MyBaseAdapter<ShopItemListModel> men = items(a.findViewById(R.id.pl_allitem));
		waitUntil(() -> men.getCount() == 4);
		assertEquals("男装", ((android.widget.TextView) a.findViewById(R.id.tv_title)).getText().toString());

		classes.performItemClick(null, 7, 0);
		Intent settle = shadowOf(main).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), settle.getComponent().getClassName());
		assertEquals(61385, settle.getIntExtra("EXTRA_TID", 0));
	}

	@Test
	public void shareTabCopiesTheShopAddressAndSendsToTheInstalledPlatformApp() {
		String shopUrl = "http://xiaomi.m.shop.vendor.example/";
		waitUntil(() -> "xiaomi".equals(SpManager.getShopDomain(ctx)));
		main.findViewById(R.id.tv_share_to_copy_circle).performClick();
		ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(shopUrl, clip.getPrimaryClip().getItemAt(0).getText().toString());

		// as a phone does: an app that is not installed cannot be started
		shadowOf(main.getApplication()).checkActivities(true);
		ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(chooser, choose);
		main.findViewById(R.id.tv_share_to_wx_friend).performClick();
		assertEquals("no WeChat: the chooser", Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(qq);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			send.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(qq, send);

		main.findViewById(R.id.tv_share_to_qq_circle).performClick();
		Intent shared = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("com.tencent.mobileqq", shared.getPackage());
		String text = shared.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("我发财啦") && text.contains("\n" + shopUrl));
	}
}
