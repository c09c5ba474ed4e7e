/*
 * Setters for what a pull-to-refresh loading layout shows: its typeface, a last-updated label, the
 * loading drawable, and the labels for pulling, refreshing and releasing.
 */
package com.mirevo.application.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setTextTypeface(Typeface tf);

	public void setLastUpdatedLabel(CharSequence label);

	public void setLoadingDrawable(Drawable drawable);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);
}
