/*
 * Builds a bare FragmentActivity that holds a TabPageIndicator above a ViewPager, gives the pager
 * a BasePagerAdapter with three TabModel pages, and links the indicator to the pager. It checks
 * the link in both directions: the indicator makes one titled tab view per page, a tab tap moves
 * the pager, and moving the pager selects the matching tab and clears the others.
 */
package com.mirevo.application.pageindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.TabModel;
import com.mirevo.application.pageradapter.BasePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The main screen's tabs: BasePagerAdapter pages shown by a TabPageIndicator. */
@RunWith(RobolectricTestRunner.class)
public class TabPageIndicatorTest {

	@Test
	public void tabTapTurnsThePagerAndPageChangeSelectsTheTab() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		TabPageIndicator indicator = new TabPageIndicator(activity);
		ViewPager pager = new ViewPager(activity);
		pager.setId(R.id.pager);
		root.addView(indicator);
		root.addView(pager);
		activity.setContentView(root);

		BasePagerAdapter adapter = new BasePagerAdapter(activity.getSupportFragmentManager());
		List<TabModel> tabs = new ArrayList<TabModel>();
		String[] titles = { "货源", "团批", "我的" };
		for (String title : titles) {
			TabModel tab = new TabModel();
			tab.setFragment(new Fragment());
			tab.setPageTitle(title);
			// Any drawable will do; the test reads only titles and selection.
			tab.setIconResId(R.drawable.ic_launcher);
			tabs.add(tab);
		}
		adapter.setTabs(tabs);
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);

		// The indicator's first child is the row holding one view per tab.
		ViewGroup tabRow = (ViewGroup) indicator.getChildAt(0);
		assertEquals(3, tabRow.getChildCount());
		assertEquals("团批", ((TextView) tabRow.getChildAt(1).findViewById(R.id.ItemText)).getText().toString());
		// Page 0 is current after setViewPager, so tab 0 starts selected.
		assertTrue(tabRow.getChildAt(0).isSelected());

		tabRow.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(tabRow.getChildAt(2).isSelected());
		assertFalse(tabRow.getChildAt(0).isSelected());

		// Turning the pager directly, not through a tab, must move the selection too.
		pager.setCurrentItem(1);
		assertTrue(tabRow.getChildAt(1).isSelected());
		assertFalse(tabRow.getChildAt(2).isSelected());
	}
}
