/*
 * Serves fragments, titles and icons straight from the TabModel list, so one list drives both the
 * pager and TabPageIndicator's tabs.
 */
package com.mirevo.application.pageradapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mirevo.application.model.TabModel;
import com.mirevo.application.pageindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a pager from a list of TabModel, in list order, with their titles and icons for a tab
 * indicator.
 */
public class BasePagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	private List<TabModel> mTabs = new ArrayList<TabModel>();

	public BasePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setTabs(List<TabModel> tabs) {
		// The list is kept, not copied, so entries changed later reach the pager only through
		// another setTabs or notifyDataSetChanged call.
		mTabs = tabs;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter asks for a fragment when it has none cached for the position, so
		// the TabModel's own fragment instance is the one shown.
		return mTabs.get(position).getFragment();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs.get(position).getPageTitle();
	}

	@Override
	public int getIconResId(int index) {
		return mTabs.get(index).getIconResId();
	}
}
