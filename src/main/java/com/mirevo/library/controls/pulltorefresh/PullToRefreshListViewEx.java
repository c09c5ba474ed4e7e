package com.mirevo.library.controls.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The PullToRefreshListView as the "my posts" tab's layout names it.
 */
public class PullToRefreshListViewEx extends PullToRefreshListView {

	public PullToRefreshListViewEx(Context context) {
		super(context);
	}

	public PullToRefreshListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
