/*
 * Lists the user's collected activities in a pull-to-refresh list, 20 per page. Refresh and
 * load-more both run Task. Task first shows the cache file's rows while the adapter is empty, then
 * posts pageindex and pagesize with the stored cookie, writes page 1's raw JSON back to the cache
 * and parses the rows. onPostExecute replaces the rows on a refresh or appends them otherwise,
 * toasts failures and ends both pull-to-refresh states. A tap opens PostDetailActivity as an
 * activity post.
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
import com.mirevo.application.api.APIHelper;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏：收藏的活动，下拉刷新和加载更多，每页20条。列表为空时先显示缓存
 * collectionactivityTab_1（AllBizFrament 预先写入，第一页的结果也写回这里）。
 */
public class MyCollectionActivity extends ToTopBackActivity implements PullToRefreshListView.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener, AdapterView.OnItemClickListener {
	private static final String CACHE_NAME = "collectionactivityTab_1";
	private BaseHotAdapter mAdapter;
	/**
	 * This is the 1-based page number shared by onRefresh, onLoadMore and Task. Load-more
	 * increments it before the task starts, so the request already asks for the new page.
	 */
	private int mPageIndex = 1;
	private final int PAGE_SIZE = 20;
	/**
	 * Decides whether onPostExecute replaces or appends. It starts true, so the first load in
	 * onCreate replaces the rows, and only a successful refresh clears it. A failed refresh leaves
	 * it true, so the next success still replaces.
	 */
	private boolean mIsRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_activity);
		initTop("我的收藏");
		initView();
		new Task().execute();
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
		setListTouchListener();
		setTitleTap(findViewById(R.id.title));
	}

	@Override
	public void onRefresh() {
		mIsRefresh = true;
		mPageIndex = 1;
		new Task().execute();
	}

	@Override
	public void onLoadMore() {
		mPageIndex += 1;
		new Task().execute();
	}

	private class Task extends AsyncTask<Object, List<TopicInfoModel>, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			File cacheFile = CacheDirUtil.getCache(getApplicationContext(), CACHE_NAME);
			// 列表为空时先显示缓存数据
			if (mAdapter.getCount() == 0) {
				List<TopicInfoModel> list = GsonHelper.jsonToObject(CacheDirUtil.readString(cacheFile),
						new TypeToken<List<TopicInfoModel>>() {
						});
				// An unreadable or empty cache publishes nothing, and the list stays empty until
				// the server answers.
				if (list != null && list.size() > 0) {
					publishProgress(list);
				}
			}

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("pageindex", String.valueOf(mPageIndex));
				map.put("pagesize", String.valueOf(PAGE_SIZE));
				String json = APIHelper.post(getApplicationContext(), "xiaozu/my/collect/activitys/", map,
						SpManager.getCookie(getApplicationContext()));
				// Only page 1 is written, so the cache always holds the first page's raw response,
				// in the same form that is read back above.
				if (mPageIndex == 1) {
					CacheDirUtil.saveString(cacheFile, json);
				}
				return GsonHelper.jsonToObject(json, new TypeToken<List<TopicInfoModel>>() {
				});
			} catch (Exception ex) {
				ex.printStackTrace();
				return "error:" + ex.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(List<TopicInfoModel>... values) {
			mAdapter.setData(values[0]);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is either the parsed list or an error:-prefixed message. A parse that
			// yields null matches neither branch and only ends the refresh states.
			if (result instanceof List<?>) {
				List<TopicInfoModel> list = (List<TopicInfoModel>) result;
				if (mIsRefresh) {
					mAdapter.setData(list);
					mIsRefresh = false;
				} else {
					mAdapter.loadMore(list);
				}
				mAdapter.notifyDataSetChanged();
			} else if (result instanceof String) {
				ViewHub.showLongToast(getApplicationContext(), ((String) result).replace("error:", ""));
				// A failed next page is asked for again on the next load-more.
				if (!mIsRefresh) {
					mPageIndex -= 1;
				}
			}
			((PullToRefreshListView) mListView).onLoadMoreComplete();
			((PullToRefreshListView) mListView).onRefreshComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表头部是下拉刷新的视图，所以位置减一
		int i = position - 1;
		// Taps outside the adapter's range are ignored; e.g. a tap on position 0 gives i = -1.
		if (i < 0 || i >= mAdapter.getCount())
			return;
		TopicInfoModel item = mAdapter.getItem(i);
		Intent intent = new Intent(parent.getContext(), PostDetailActivity.class);
		// PostDetailActivity uses the logo URL passed here instead of deriving one from the post.
		intent.putExtra("EXTRA_TID", item.getID());
		intent.putExtra("EXTRA_LOGO_URL", Const.getShopLogo(item.getUserID()));
		intent.putExtra("EXTRA_POST_TITLE", item.getTitle());
		intent.putExtra("EXTRA_POST_TYPE", Const.PostType.ACTIVITY);
		startActivity(intent);
	}
}
