package com.mirevo.library.controls.pulltorefresh;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.library.helper.FunctionHelper;

import java.util.Date;

/**
 * A ListView with a pull-down refresh header and a load-more footer.
 * <p>
 * The header is the list's only header view, so a row's list position is its adapter position
 * + 1. Pulling down by more than the header's height (counted at half the finger's travel) while
 * the first row shows, and letting go, calls OnRefreshListener.onRefresh (only with
 * setCanRefresh(true)); pull2RefreshManually does the same from code, whatever setCanRefresh
 * says. With setCanLoadMore(true) the footer shows: tapping it, or with setAutoLoadMore(true)
 * the list coming to rest with the footer in view, calls OnLoadMoreListener.onLoadMore. The
 * caller ends the two with onRefreshComplete and onLoadMoreComplete; while one of them runs,
 * neither starts again.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/** Finger travel per pixel of header shown. */
	private static final int RATIO = 2;
	private static final int HEADER_HEIGHT_DP = 60;

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private static final int END_IDLE = 0;
	private static final int END_LOADING = 1;
	private static final int END_ERROR = 2;

	/** Position of the first visible row (0 is the refresh header). */
	public int mFirstItemIndex;

	private LinearLayout mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mHeadProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private int mHeadContentHeight;

	private LinearLayout mEndRootView;
	private View mEndContentView;
	private ProgressBar mEndProgressBar;
	private TextView mEndLoadTipsTextView;

	private int mState = DONE;
	private int mEndState = END_IDLE;
	private boolean mIsRecored;
	private int mStartY;

	private boolean mCanRefresh = false;
	private boolean mCanLoadMore = false;
	private boolean mIsAutoLoadMore = false;
	private boolean mIsMoveToFirstItemAfterRefresh = false;

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeadView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_head, this, false);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mHeadProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		mHeadContentHeight = FunctionHelper.dip2px(getResources(), HEADER_HEIGHT_DP);
		mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
		addHeaderView(mHeadView, null, false);

		mEndRootView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_load_more, this, false);
		mEndContentView = mEndRootView.getChildAt(0);
		mEndProgressBar = (ProgressBar) mEndRootView.findViewById(R.id.pull_to_refresh_footer_progress);
		mEndLoadTipsTextView = (TextView) mEndRootView.findViewById(R.id.load_more);
		mEndRootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEndState == END_ERROR && getHeaderViewsCount() + getFooterViewsCount() == getCount()) {
					// Nothing is shown yet: retrying means loading the first page again.
					pull2RefreshManually();
				} else if (mCanLoadMore || mEndState == END_ERROR) {
					doLoadMore();
				}
			}
		});
		addFooterView(mEndRootView, null, false);
		changeEndViewByState();

		super.setOnScrollListener(this);
	}

	public void setCanRefresh(boolean canRefresh) {
		mCanRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		mCanLoadMore = canLoadMore;
		changeEndViewByState();
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mIsAutoLoadMore = autoLoadMore;
		changeEndViewByState();
	}

	/**
	 * With true, the list goes back to its first row when a refresh completes.
	 */
	public void setMoveToFirstItemAfterRefresh(boolean moveToFirst) {
		mIsMoveToFirstItemAfterRefresh = moveToFirst;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mCanLoadMore && mIsAutoLoadMore
				&& getLastVisiblePosition() == getCount() - 1) {
			doLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCanRefresh && mState != REFRESHING && mEndState != END_LOADING) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsRecored && mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = y;
				}
				if (mIsRecored) {
					int pulled = (y - mStartY) / RATIO;
					if (pulled <= 0) {
						setState(DONE);
					} else {
						setSelection(0);
						setState(pulled >= mHeadContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						mHeadView.setPadding(0, pulled - mHeadContentHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					onRefresh();
				} else if (mState == PULL_TO_REFRESH || mState == RELEASE_TO_REFRESH) {
					setState(DONE);
				}
				mIsRecored = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the header refreshing and calls onRefresh, also when pulling is off; used to load
	 * the first page.
	 */
	public void pull2RefreshManually() {
		if (mState == REFRESHING)
			return;
		setState(REFRESHING);
		setSelection(0);
		onRefresh();
	}

	/**
	 * Hides the header, stamps the update time, and with setMoveToFirstItemAfterRefresh(true)
	 * returns to the first row. Has no effect while no refresh runs.
	 */
	public void onRefreshComplete() {
		if (mState != REFRESHING)
			return;
		mLastUpdatedTextView.setText(getResources().getString(R.string.pull_to_refresh_lasttime)
				+ DateFormat.format("yyyy-MM-dd HH:mm", new Date()));
		setState(DONE);
		if (mIsMoveToFirstItemAfterRefresh)
			setSelection(0);
	}

	/**
	 * Ends a load-more; an error shown with showErrorView stays until the next load.
	 */
	public void onLoadMoreComplete() {
		if (mEndState == END_LOADING) {
			mEndState = END_IDLE;
			changeEndViewByState();
		}
	}

	/**
	 * Shows the footer as a failed load; tapping it tries again (a refresh when the list has no
	 * rows, else a load-more).
	 */
	public void showErrorView() {
		mEndState = END_ERROR;
		changeEndViewByState();
	}

	private void onRefresh() {
		if (mEndState == END_ERROR) {
			mEndState = END_IDLE;
			changeEndViewByState();
		}
		if (mRefreshListener != null)
			mRefreshListener.onRefresh();
	}

	private void doLoadMore() {
		if (mEndState == END_LOADING || mState == REFRESHING)
			return;
		mEndState = END_LOADING;
		changeEndViewByState();
		if (mLoadMoreListener != null)
			mLoadMoreListener.onLoadMore();
	}

	private void setState(int state) {
		if (mState == state)
			return;
		mState = state;
		switch (state) {
		case PULL_TO_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(0);
			mTipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case RELEASE_TO_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mArrowImageView.setRotation(180);
			mTipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mHeadProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			mHeadView.setPadding(0, -mHeadContentHeight, 0, 0);
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setRotation(0);
			mTipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	private void changeEndViewByState() {
		if (mEndState == END_ERROR) {
			mEndContentView.setVisibility(View.VISIBLE);
			mEndProgressBar.setVisibility(View.GONE);
			mEndLoadTipsTextView.setText("加载失败，点击重试");
		} else if (!mCanLoadMore) {
			// The footer row stays, with no height.
			mEndContentView.setVisibility(View.GONE);
		} else if (mEndState == END_LOADING) {
			mEndContentView.setVisibility(View.VISIBLE);
			mEndProgressBar.setVisibility(View.VISIBLE);
			mEndLoadTipsTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		} else {
			mEndContentView.setVisibility(View.VISIBLE);
			mEndProgressBar.setVisibility(View.GONE);
			mEndLoadTipsTextView.setText(mIsAutoLoadMore ? R.string.pull_to_refresh_footer_pull_label
					: R.string.pull_to_refresh_footer_release_label);
		}
	}
}
