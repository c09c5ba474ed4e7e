package com.mirevo.application.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.pulltorefresh.library.ILoadingLayout;

/**
 * The header (pull down) or footer (pull up) of a PullToRefreshBase: an arrow or a spinner, a
 * label for each state, and a sub label (last update).
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;
	private final TextView mHeaderText;
	private final TextView mSubHeaderText;
	private final boolean mIsFooter;

	private CharSequence mPullLabel;
	private CharSequence mRefreshingLabel;
	private CharSequence mReleaseLabel;

	public LoadingLayout(Context context, boolean isFooter) {
		super(context);
		mIsFooter = isFooter;
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
		mHeaderImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) findViewById(R.id.pull_to_refresh_text);
		mSubHeaderText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
		if (isFooter) {
			mHeaderImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
			mPullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
			mRefreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
			mReleaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
		} else {
			mHeaderImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
			mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
			mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
			mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		}
		reset();
	}

	public final void pullToRefresh() {
		mHeaderText.setText(mPullLabel);
		mHeaderImage.setRotation(0);
	}

	public final void releaseToRefresh() {
		mHeaderText.setText(mReleaseLabel);
		mHeaderImage.setRotation(180);
	}

	public final void refreshing() {
		mHeaderText.setText(mRefreshingLabel);
		mHeaderImage.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
	}

	public final void reset() {
		mHeaderText.setText(mPullLabel);
		mHeaderImage.setRotation(0);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public final CharSequence getLabel() {
		return mHeaderText.getText();
	}

	public boolean isFooter() {
		return mIsFooter;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mHeaderText.setTypeface(tf);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubHeaderText.setText(label);
		mSubHeaderText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mHeaderImage.setImageDrawable(drawable);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
	}
}
