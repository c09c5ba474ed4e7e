/*
 * Exercises the app's own PullToRefreshListView: a ListView with one refresh header and one
 * load-more footer, each turned on by its own switch (setCanRefresh, setCanLoadMore,
 * setAutoLoadMore). Touch pulls and footer clicks go to a three-row list laid out at 480 by 800,
 * counters record each OnRefreshListener and OnLoadMoreListener call, and the header's tip text
 * shows the refresh state. A refresh or load must be ended with its complete call before another
 * one can start.
 */
package com.mirevo.library.controls.pulltorefresh;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mirevo.application.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The refresh header and load-more footer of the screens' pull-to-refresh list. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	private PullToRefreshListView list;
	private int refreshes;
	private int loads;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		list = new PullToRefreshListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		list.setOnLoadListener(new PullToRefreshListView.OnLoadMoreListener() {
			public void onLoadMore() {
				loads++;
			}
		});
		layout();
	}

	private void layout() {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** A finger going down from y=10 to toY and lifting (header is 60 px, at half the travel). */
	private void pull(int toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Halfway point. Since the header shows at half the travel from y=10, pull(100) gives 45
		// px, short of the 60 px header, while pull(200) gives 95 px, past it.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (10 + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * The header's tip text, which names the current refresh state.
	 */
	private String headerTip() {
		return ((TextView) list.findViewById(R.id.head_tipsTextView)).getText().toString();
	}

	@Test
	public void pullingPastTheHeaderRefreshesOnlyWhenRefreshIsOn() {
		assertEquals("one header: adapter row 0 is list position 1", 1, list.getHeaderViewsCount());
		pull(200);
		assertEquals("refresh is off by default", 0, refreshes);

		list.setCanRefresh(true);
		pull(100);
		assertEquals("a pull shorter than the header does nothing", 0, refreshes);
		pull(200);
		assertEquals(1, refreshes);
		assertEquals("正在刷新…", headerTip());
		pull(300);
		assertEquals("no second refresh while one runs", 1, refreshes);

		list.onRefreshComplete();
		assertEquals("下拉刷新", headerTip());
	}

	@Test
	public void pull2RefreshManuallyRefreshesEvenWithPullingOff() {
		list.setCanRefresh(false);
		// Refreshes without a touch, whatever setCanRefresh says.
		list.pull2RefreshManually();
		assertEquals(1, refreshes);
		assertEquals("正在刷新…", headerTip());
	}

	@Test
	public void footerTapAndRestingAtTheEndLoadMore() {
		View footer = list.findViewById(R.id.load_more);
		// The load_more text view sits two levels below the row the list holds as its footer, so
		// clicks go to that grandparent.
		View footerRow = (View) footer.getParent().getParent();
		footerRow.performClick();
		assertEquals("load-more is off by default", 0, loads);

		list.setCanLoadMore(true);
		footerRow.performClick();
		assertEquals(1, loads);
		footerRow.performClick();
		assertEquals("no second load while one runs", 1, loads);
		// Ends the running load so the next one can start.
		list.onLoadMoreComplete();

		list.setAutoLoadMore(true);
		// Laid out again after auto load is turned on; with three rows, the footer is inside the
		// 800 px view.
		layout();
		// Called directly instead of scrolling: coming to rest with the footer in view starts a
		// load.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("the footer is in view when the list comes to rest", 2, loads);
		list.onLoadMoreComplete();

		// Completing after showErrorView leaves the footer on its retry text instead of resetting
		// it.
		list.showErrorView();
		list.onLoadMoreComplete();
		assertEquals("加载失败，点击重试", ((TextView) footer).getText().toString());
		footerRow.performClick();
		assertEquals("retry with rows shown loads more", 3, loads);
	}
}
