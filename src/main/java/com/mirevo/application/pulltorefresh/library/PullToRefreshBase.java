/*
 * Intercepts vertical drags from a wrapped scrolling view and turns them into a scroll of the
 * whole wrapper, driving a small state machine whose state the header or footer LoadingLayout
 * shows. onInterceptTouchEvent decides when a drag belongs to the wrapper, onTouchEvent follows it
 * through pullEvent, and setState records the state and moves the loading views. Each pull
 * released into a refresh calls the listener once, and the caller must end every refresh with
 * onRefreshComplete, since touches are ignored until then.
 */
package com.mirevo.application.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.mirevo.application.pulltorefresh.library.internal.LoadingLayout;

/**
 * Wraps a scrolling view T (getRefreshableView) between a hidden header and a hidden footer.
 * Pulling down while T shows its start, or up while it shows its end, moves the header or the
 * footer into view (at half the finger's travel); letting go once it is fully shown keeps it
 * there showing "refreshing" and calls OnRefreshListener2.onPullDownToRefresh or
 * onPullUpToRefresh. onRefreshComplete hides it again. A pull does not start while a refresh
 * runs.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener2<V extends View> {

		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	/**
	 * Content moves half as far as the finger: a 240px pull scrolls the wrapper by 120px.
	 */
	static final float FRICTION = 2.0f;
	/**
	 * Height of the header and footer; the same height in pixels is how far a pull must scroll
	 * before letting go starts a refresh.
	 */
	static final int LOADING_VIEW_HEIGHT_DP = 60;

	/**
	 * A pull goes from RESET to PULL_TO_REFRESH while its loading view is partly shown, then to
	 * RELEASE_TO_REFRESH once it is fully shown, then to REFRESHING on release. Letting go early,
	 * or a cancel, returns to RESET.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private int mLoadingViewHeight;
	private int mTouchSlop;

	private int mState = STATE_RESET;
	/**
	 * Set once a move passes the touch slop toward an edge T is at; from then on this view takes
	 * the whole gesture.
	 */
	private boolean mIsBeingDragged;
	/** true while the current pull is a pull up at the end. */
	private boolean mPullFromEnd;
	/**
	 * pullEvent measures from this down position, so the slop distance counts as part of the pull.
	 */
	private float mInitialMotionY;
	private float mLastMotionY;

	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Rounds dp to pixels: at density 2.0, 60dp gives 120.5, which becomes 120px.
		mLoadingViewHeight = (int) (LOADING_VIEW_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);

		mHeaderLayout = new LoadingLayout(context, false);
		// Called from the constructor, before subclass fields are initialised, so
		// createRefreshableView must not rely on them.
		mRefreshableView = createRefreshableView(context, attrs);
		mFooterLayout = new LoadingLayout(context, true);
		addView(mHeaderLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLoadingViewHeight));
		// Height 0 with weight 1 lets T fill all the space between the header and the footer.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		addView(mFooterLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLoadingViewHeight));
		// Header and footer sit just outside the visible area; scrolling the wrapper reveals them.
		setPadding(0, -mLoadingViewHeight, 0, -mLoadingViewHeight);
	}

	/**
	 * Creates the wrapped view; attrs are the wrapper's own layout attributes.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when T shows its first item at its top.
	 */
	protected abstract boolean isReadyForPullStart();

	/**
	 * True when T shows its last item at its bottom.
	 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final ILoadingLayout getHeaderLayout() {
		return mHeaderLayout;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
	}

	public final boolean isRefreshing() {
		return mState == STATE_REFRESHING;
	}

	/**
	 * Ends the refresh: hides the header or footer again.
	 */
	public final void onRefreshComplete() {
		// Has no effect unless a refresh is running, so a second call, or a call with no refresh,
		// changes nothing.
		if (mState == STATE_REFRESHING)
			setState(STATE_RESET);
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, new pulls are blocked and touches go to T unchanged.
		if (mState == STATE_REFRESHING)
			return false;
		final int action = event.getAction();
		// An up or cancel ends any drag and leaves the event to T.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once dragging, every later move is taken so that T stops scrolling.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged)
			return true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = mInitialMotionY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final float y = event.getY();
			final float diff = y - mLastMotionY;
			// A move counts only beyond the slop and only toward an edge T is at: down at its
			// start, up at its end. Otherwise T keeps scrolling normally.
			if (Math.abs(diff) > mTouchSlop) {
				if (diff > 0 && isReadyForPullStart()) {
					mLastMotionY = y;
					mIsBeingDragged = true;
					mPullFromEnd = false;
				} else if (diff < 0 && isReadyForPullEnd()) {
					mLastMotionY = y;
					mIsBeingDragged = true;
					mPullFromEnd = true;
				}
			}
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mState == STATE_REFRESHING)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch, e.g. an empty list.
			if (isReadyForPullStart() || isReadyForPullEnd()) {
				mLastMotionY = mInitialMotionY = event.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				// Measured from the down position here, unlike onInterceptTouchEvent, which
				// compares with the last move.
				float diff = event.getY() - mInitialMotionY;
				if (diff > mTouchSlop && isReadyForPullStart()) {
					mIsBeingDragged = true;
					mPullFromEnd = false;
				} else if (diff < -mTouchSlop && isReadyForPullEnd()) {
					mIsBeingDragged = true;
					mPullFromEnd = true;
				}
			}
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// A refresh starts only on a real up after the loading view was fully shown; a
				// cancel, or letting go earlier, springs back.
				if (mState == STATE_RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					setState(STATE_REFRESHING);
					// The refreshing state is set before the listener runs, so a listener that
					// calls onRefreshComplete at once still resets correctly.
					if (mOnRefreshListener2 != null) {
						if (mPullFromEnd)
							mOnRefreshListener2.onPullUpToRefresh(this);
						else
							mOnRefreshListener2.onPullDownToRefresh(this);
					}
				} else {
					setState(STATE_RESET);
				}
				return true;
			}
			break;
		}
		return false;
	}

	private void pullEvent() {
		int scroll;
		// A pull up gives a positive scroll that shows the footer, and a pull down a negative one
		// that shows the header; the clamp to 0 keeps a drag back past the start from showing the
		// other view. Pulling down 150px gives min(-150, 0) / 2 = -75.
		if (mPullFromEnd)
			scroll = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
		else
			scroll = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
		scrollTo(0, scroll);
		if (scroll == 0)
			return;
		// With 120px loading views, a scroll of -130 means release to refresh, while -80 is still
		// pull to refresh.
		setState(Math.abs(scroll) >= mLoadingViewHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
	}

	private void setState(int state) {
		mState = state;
		// mPullFromEnd picks which loading view shows the state; it still holds the last pull's
		// side when onRefreshComplete resets.
		LoadingLayout layout = mPullFromEnd ? mFooterLayout : mHeaderLayout;
		switch (state) {
		case STATE_PULL_TO_REFRESH:
			layout.pullToRefresh();
			break;
		case STATE_RELEASE_TO_REFRESH:
			layout.releaseToRefresh();
			break;
		case STATE_REFRESHING:
			layout.refreshing();
			// Snaps to show exactly the whole loading view while the refresh runs, however far the
			// pull went.
			scrollTo(0, mPullFromEnd ? mLoadingViewHeight : -mLoadingViewHeight);
			break;
		case STATE_RESET:
			// Both views are reset, not only the active one, and the scroll returns to 0 so both
			// are hidden again.
			mHeaderLayout.reset();
			mFooterLayout.reset();
			scrollTo(0, 0);
			break;
		}
	}
}
