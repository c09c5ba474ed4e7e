/*
 * Swaps the tab view built by TabPageIndicator for a styled TextView, keeping the base class's
 * click, selection and layout handling.
 */
package com.mirevo.application.pageindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A TabPageIndicator whose tabs are plain titles drawn on the page's icon as background (for
 * example the left and right halves of a rounded box). Each tab is styled by the theme
 * attribute given with setStyleAttrId, which must be set before setViewPager.
 */
public class TabPageIndicatorBackIcon extends TabPageIndicator {

	/**
	 * Stays 0 until set, which gives the TextView no style attribute. It is read only while tabs
	 * are built, so changing it later affects only the next rebuild.
	 */
	private int mStyleAttrId;

	public TabPageIndicatorBackIcon(Context context) {
		super(context);
	}

	public TabPageIndicatorBackIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStyleAttrId(int styleAttrId) {
		mStyleAttrId = styleAttrId;
	}

	@Override
	protected View createTabView(int index, CharSequence text, int iconResId) {
		TextView tab = new TextView(getContext(), null, mStyleAttrId);
		tab.setGravity(Gravity.CENTER);
		tab.setText(text);
		if (iconResId != 0)
			tab.setBackgroundResource(iconResId);
		return tab;
	}
}
