package com.mirevo.application.pulltorefresh.library.internal;

import android.view.View;

/**
 * Implemented by the internal View.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls PullToRefreshBase's internal <code>setEmptyViewInternal</code>
	 * method.
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Set's the Empty View.
	 */
	public void setEmptyView(View emptyView);

}
