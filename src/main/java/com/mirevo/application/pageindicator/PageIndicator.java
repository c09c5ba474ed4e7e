/*
 * Contract for an indicator tied to a ViewPager: it gets the pager's page changes, can select an
 * item, pass changes on to another listener, and refresh when data changes.
 */
package com.mirevo.application.pageindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}
