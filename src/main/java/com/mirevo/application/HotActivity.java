/*
 * Lists hot activities with pull-to-refresh and automatic load-more, 20 per page. Each refresh or
 * load-more starts a Task, whose background step first publishes the cached "hot_activity_cache"
 * list if the adapter is empty, then requests page mPageIndex. onActivitiesLoaded replaces the
 * adapter's data on a refresh and appends it otherwise. mPageIndex and mIsRefresh are shared
 * between the listeners and the task and decide which path a result takes. Tapping a row opens
 * PostDetailActivity for that activity.
 */
package com.mirevo.application;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.BaseHotAdapter;
import com.mirevo.application.adapter.HotActivityAdapter;
import com.mirevo.application.api.TopicAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.log.Logger;

import java.io.File;
import java.util.List;

public class HotActivity extends ToTopBackActivity implements PullToRefreshListView.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener, AdapterView.OnItemClickListener {
	private BaseHotAdapter mAdapter;
	private int mPageIndex = 1;
	private final int PAGE_SIZE = 20;
	/**
	 * Starts true so the first load from onCreate replaces the list just as a refresh does.
	 */
	private boolean mIsRefresh = true;
	private boolean mIsLoadingPosts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_activity);
		initTop("热门活动");
		initView();
		new Task().execute();
	}

	/**
	 * result is either the List from TopicAPI or the "error:" string made in Task; anything that
	 * is not a List counts as a failure.
	 */
	private void onActivitiesLoaded(Object result) {
		mIsLoadingPosts = false;
		if (result instanceof List<?>) {
			List<TopicInfoModel> list = (List<TopicInfoModel>) result;
			// With PAGE_SIZE 20, a page of 12 rows turns load-more off below, while a page of
			// exactly 20 leaves it on.
			int count = list.size();
			// On a refresh the new page replaces any cached rows that onProgressUpdate showed, and
			// load-more is turned back on after an earlier short page switched it off.
			if (mIsRefresh) {
				mAdapter.setData(list);
				((PullToRefreshListView) mListView).setCanLoadMore(true);
				mIsRefresh = false;
			} else {
				mAdapter.loadMore(list);
			}
			// A short page is the last one.
			if (count < PAGE_SIZE) {
				((PullToRefreshListView) mListView).setCanLoadMore(false);
			}
			mAdapter.notifyDataSetChanged();
		} else if (!mIsRefresh) {
			// A failed next page is asked for again on the next load-more.
			mPageIndex -= 1;
		}
		((PullToRefreshListView) mListView).onLoadMoreComplete();
		((PullToRefreshListView) mListView).onRefreshComplete();
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lst_hot_activity);
		((PullToRefreshListView) mListView).setCanLoadMore(true);
		((PullToRefreshListView) mListView).setCanRefresh(true);
		((PullToRefreshListView) mListView).setOnLoadListener(this);
		((PullToRefreshListView) mListView).setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mAdapter = new HotActivityAdapter(this);
		mListView.setAdapter(mAdapter);
		((PullToRefreshListView) mListView).setAutoLoadMore(true);
		setListTouchListener();
		setTitleTap(findViewById(R.id.title));
	}

	@Override
	public void onRefresh() {
		mIsRefresh = true;
		// Page 1 together with mIsRefresh makes the result replace the adapter's data rather than
		// append to it.
		mPageIndex = 1;
		new Task().execute();
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request; a failed request steps it back.
		mPageIndex += 1;
		new Task().execute();
	}

	private class Task extends AsyncTask<Object, List<TopicInfoModel>, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// 列表为空时先显示缓存数据
			if (mAdapter.getCount() == 0) {
				File cacheFile = CacheDirUtil.getCache(getApplicationContext(), "hot_activity_cache");
				if (cacheFile.exists()) {
					String jsonString = CacheDirUtil.readString(cacheFile);
					List<TopicInfoModel> list = GsonHelper.jsonToObject(jsonString,
							new TypeToken<List<TopicInfoModel>>() {
							});
					// An empty cached list publishes nothing, so the list stays empty until the
					// request returns.
					if (list.size() > 0) {
						publishProgress(list);
					}
				}
			}

			try {
				// Any exception becomes a String prefixed "error:" so it can be told apart from a
				// page; a message "timeout" becomes "error:timeout".
				return TopicAPI.getHotActivitys(NHApplication.getInstance(), mPageIndex, PAGE_SIZE);
			} catch (Exception ex) {
				ex.printStackTrace();
				return "error:" + ex.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(List<TopicInfoModel>... values) {
			List<TopicInfoModel> list = values[0];
			mAdapter.setData(list);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The toast text has every "error:" removed; onActivitiesLoaded is still called on
			// errors so the refresh and load-more indicators are reset.
			if (result instanceof String) {
				if (((String) result).startsWith("error:")) {
					ViewHub.showLongToast(getApplicationContext(), ((String) result).replace("error:", ""));
				}
			}
			onActivitiesLoaded(result);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is moved down by one and clamped to the adapter's range; positions 0
		// and 1 both give item 0, and a position past the end gives the last item.
		int i = position - 1;
		if (i < 0)
			i = 0;
		if (i >= mAdapter.getCount())
			i = mAdapter.getCount() - 1;
		TopicInfoModel item = mAdapter.getItem(i);
		if (item == null) {
			Logger.e("item click model is null ...");
			return;
		}
		Intent intent = new Intent(parent.getContext(), PostDetailActivity.class);
		intent.putExtra("EXTRA_TID", item.getID());
		// The logo URL is built from the poster's user id, and the post type marks the detail
		// screen as showing an activity.
		intent.putExtra("EXTRA_LOGO_URL", Const.getShopLogo(item.getUserID()));
		intent.putExtra("EXTRA_POST_TITLE", item.getTitle());
		intent.putExtra("EXTRA_POST_TYPE", Const.PostType.ACTIVITY);
		startActivity(intent);
	}
}
