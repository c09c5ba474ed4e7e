package com.mirevo.library.controls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The PullToRefreshListView as the hot posts layout names it.
 */
public class PullToRefreshListViewScollerEx extends PullToRefreshListView {

	public PullToRefreshListViewScollerEx(Context context) {
		super(context);
	}

	public PullToRefreshListViewScollerEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListViewScollerEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
