package com.mirevo.application.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.mirevo.application.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * PullToRefreshBase around a ListView (getRefreshableView). A pull down works at the list's top,
 * a pull up at its end; an empty list allows both.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		// The layout's id belongs to this wrapper, not to the inner list.
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = getRefreshableView();
		Adapter adapter = lv.getAdapter();
		if (adapter == null || adapter.isEmpty())
			return true;
		if (lv.getFirstVisiblePosition() > 0)
			return false;
		View first = lv.getChildAt(0);
		return first == null || first.getTop() >= lv.getListPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = getRefreshableView();
		Adapter adapter = lv.getAdapter();
		if (adapter == null || adapter.isEmpty())
			return true;
		int lastPosition = lv.getCount() - 1;
		int lastVisible = lv.getLastVisiblePosition();
		if (lastVisible < lastPosition)
			return false;
		View last = lv.getChildAt(lastVisible - lv.getFirstVisiblePosition());
		return last == null || last.getBottom() <= lv.getHeight() - lv.getListPaddingBottom();
	}

	/**
	 * The inner list. An empty view set on it is shown by the list itself when its adapter is
	 * empty.
	 */
	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyView(View emptyView) {
			setEmptyViewInternal(emptyView);
		}
	}
}
