/*
 * Plain mutable holder that pairs a fragment with its tab title and icon, set by hand rather than
 * parsed; BasePagerAdapter reads one per page.
 */
package com.mirevo.application.model;

import android.support.v4.app.Fragment;

/**
 * One page of a tabbed pager: its fragment, the tab's title and the tab's icon.
 */
public class TabModel {
	private Fragment fragment;
	private String pageTitle;
	/**
	 * 0 means no icon, and TabPageIndicator then hides the tab's image.
	 */
	private int iconResId;

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
}
