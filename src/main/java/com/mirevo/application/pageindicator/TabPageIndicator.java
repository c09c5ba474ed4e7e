/*
 * Keeps a row of tab views and a ViewPager in step both ways: taps go through setCurrentItem to
 * the pager, and pager callbacks come back through onPageSelected to the same method. setViewPager
 * must get a pager that already has an adapter before setCurrentItem or notifyDataSetChanged run.
 * Tabs are rebuilt from the adapter only when notifyDataSetChanged runs. The selected index is the
 * one piece of state kept between calls, and it is reused to reselect a tab after a rebuild.
 * createTabView is the hook subclasses override to change how a tab looks.
 */
package com.mirevo.application.pageindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.application.R;

/**
 * A row of tabs, one per page of the pager's adapter, each with the page title and, when the
 * adapter is an IconPagerAdapter, its icon (layout tab_item_view). Tapping a tab turns the pager
 * to that page; a page change selects its tab. The indicator is the pager's page-change
 * listener and passes the callbacks on to the listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	/**
	 * Holds one child per page, in page order, so a tab's index among the children is its page
	 * number.
	 */
	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * Kept across rebuilds so that notifyDataSetChanged can select the same tab again, clamped to
	 * the new page count.
	 */
	private int mSelectedTabIndex;

	/**
	 * One listener is shared by all tabs; the page comes from the tapped view's position in
	 * mTabLayout, so tabs store no index of their own.
	 */
	private final OnClickListener mTabClickListener = new OnClickListener() {
		public void onClick(View view) {
			// Turns the pager and selects the tab, also for a tap on the current tab (the pager
			// calls onPageSelected only when the page changes).
			setCurrentItem(mTabLayout.indexOfChild(view));
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// When there are only a few tabs, fillViewport stretches the row to the scroll view's
		// width, so the weighted tabs share the full width.
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The view of one tab. Subclasses draw tabs differently.
	 */
	protected View createTabView(int index, CharSequence text, int iconResId) {
		// Inflated against mTabLayout without attaching, so addTab can add it with its own layout
		// params.
		View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_item_view, mTabLayout, false);
		ImageView icon = (ImageView) tab.findViewById(R.id.ItemImage);
		// An icon id of 0 means none; GONE removes the image from the layout so no empty space
		// sits beside the title.
		if (iconResId != 0) {
			icon.setImageResource(iconResId);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) tab.findViewById(R.id.ItemText)).setText(text);
		return tab;
	}

	private void addTab(int index, CharSequence text, int iconResId) {
		View tab = createTabView(index, text, iconResId);
		tab.setFocusable(true);
		tab.setOnClickListener(mTabClickListener);
		// Width 0 with weight 1 gives every tab an equal share of the row; with three tabs, each
		// gets a third.
		mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// The pager has already moved, so setCurrentItem only marks the tab and does not turn the
		// pager again; the outside listener is told afterwards.
		setCurrentItem(position);
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	/**
	 * Binds the pager (again: the tabs are rebuilt from its current adapter even when it is the
	 * same pager, and the indicator becomes its listener again).
	 */
	@Override
	public void setViewPager(ViewPager view) {
		// Detaches from a previous, different pager so that it stops driving this indicator.
		if (mViewPager != null && mViewPager != view)
			mViewPager.setOnPageChangeListener(null);
		// The adapter must be set before binding, because notifyDataSetChanged reads its count and
		// titles at once.
		if (view.getAdapter() == null)
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		mViewPager = view;
		// Taking the pager's listener slot means other page listeners must be registered through
		// this indicator's setOnPageChangeListener.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		// Applied after the tabs are built, so it overrides the selection kept from before.
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	@Override
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		// Needs a bound pager: call this only after setViewPager.
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			// A null title becomes an empty string. An adapter without icons gives 0, which
			// createTabView treats as no icon.
			addTab(i, title == null ? "" : title, iconAdapter != null ? iconAdapter.getIconResId(i) : 0);
		}
		// Clamps the kept selection: index 4 with 3 pages becomes 2, and with 0 pages it becomes
		// -1, so nothing is selected.
		if (mSelectedTabIndex >= count)
			mSelectedTabIndex = count - 1;
		if (mSelectedTabIndex >= 0)
			setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	/**
	 * Turns the pager to the page and marks its tab selected.
	 */
	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null)
			throw new IllegalStateException("ViewPager has not been bound.");
		mSelectedTabIndex = item;
		// Skipping the call when the pager is already on this item keeps the call that comes back
		// through onPageSelected from turning it again.
		if (mViewPager.getCurrentItem() != item)
			mViewPager.setCurrentItem(item);
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mTabLayout.getChildAt(i);
			boolean selected = i == item;
			child.setSelected(selected);
			if (selected)
				smoothScrollTo(child.getLeft() - (getWidth() - child.getWidth()) / 2, 0);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Gets each pager callback after the indicator has handled it; null stops forwarding.
		mListener = listener;
	}
}
