/*
 * Drives the pull-to-refresh wrapper list with synthetic touch drags over a 50-row list laid out
 * at 480 by 800, counting each call of the OnRefreshListener2 callbacks. It checks that a pull
 * down fires only at the top of the list and a pull up only at its end, that the header stays in
 * view while a refresh runs and blocks further pulls, and that onRefreshComplete scrolls back to
 * 0.
 */
package com.mirevo.application.pulltorefresh.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wrapper list of the goods screens: pull down at the top, pull up at the end. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	private PullToRefreshListView view;
	private int downs;
	private int ups;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		view = new PullToRefreshListView(context);
		// Fifty rows are more than fit in 800 px, so the top and the end of the list are different
		// scroll positions.
		String[] rows = new String[50];
		for (int i = 0; i < rows.length; i++)
			rows[i] = "row " + i;
		view.getRefreshableView().setAdapter(
				new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				downs++;
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ups++;
			}
		});
		// Measuring and laying out give the list a size and child rows for the drags to act on.
		layout();
	}

	private void layout() {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	private void drag(int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		// A first small move of 40 px comes before the jump to toY, so each drag has two moves:
		// drag(100, 600) goes to 140, then to 600.
		int step = fromY < toY ? 40 : -40;
		// All four events share downTime t and are spaced 20 ms apart as one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, fromY + step, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void pullDownAtTopAndPullUpAtEndCallTheirCallbacks() {
		drag(600, 100);
		assertEquals("pull up away from the end does nothing", 0, ups);
		drag(100, 600);
		assertEquals(1, downs);
		assertEquals("the header stays out while refreshing", -60, view.getScrollY());
		drag(100, 600);
		assertEquals("no pull while refreshing", 1, downs);
		view.onRefreshComplete();
		assertEquals(0, view.getScrollY());

		// Selecting the last row and laying out again puts the list at its end, so the next drags
		// test the end case.
		view.getRefreshableView().setSelection(49);
		layout();
		drag(100, 600);
		assertEquals("pull down away from the top does nothing", 1, downs);
		drag(600, 100);
		assertEquals(1, ups);
	}
}
