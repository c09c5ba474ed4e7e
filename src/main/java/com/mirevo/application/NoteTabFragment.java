/*
 * Shows the user's own topics in a pull-to-refresh list, 20 per page. Refresh and load-more
 * callbacks from the list go through bindItemData, which sets the page index and starts
 * LoadTopicInfoTask. That task fetches in the background and binds the results to the adapter on
 * the UI thread. The loaded list is kept in mCachedActivities, so a rebuilt view can rebind it and
 * return to the scroll position saved in onDestroyView without fetching again.
 */
package com.mirevo.application;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.HotPostsAdapter;
import com.mirevo.application.api.TopicAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.util.List;

/**
 * 我的帖子列表的类型Fragment
 * 
 */
public class NoteTabFragment extends Fragment implements
		PullToRefreshListView.OnLoadMoreListener, PullToRefreshListView.OnRefreshListener {
	private View							mContentView;
	private PullToRefreshListViewEx			listview_note;
	private boolean							viewIsLoaded			= false;
	/**
	 * Last list that loaded successfully. It outlives onDestroyView because it is a fragment
	 * field, and every refresh clears it.
	 */
	private List<TopicInfoModel>			mCachedActivities;
	/**
	 * Working list that the background task fills; onProgressUpdate and onPostExecute read it on
	 * the UI thread.
	 */
	private List<TopicInfoModel>			datas;
	private HotPostsAdapter					mAdapter;
	/**
	 * Page to request next, counted from 1. Load-more advances it before the fetch, and a failed
	 * load-more steps it back.
	 */
	private int								mPageIndex				= 1;
	private int								mPageSize				= 20;
	private boolean							mIsLoadingActivity;
	private int 							mListViewPosition ;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Saves the first visible row so firstLoadData can restore it when the view is rebuilt.
		mListViewPosition  = listview_note.mFirstItemIndex;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.layout_mynote_list, container,
				false);
		initListView();
		firstLoadData();
		return mContentView;
	}

	private void initListView() {

		listview_note = (PullToRefreshListViewEx) mContentView
				.findViewById(R.id.recommend_listview);
		listview_note.setCanLoadMore(true);
		listview_note.setCanRefresh(true);
		listview_note.setMoveToFirstItemAfterRefresh(true);
		listview_note.setOnRefreshListener(this);
		listview_note.setOnLoadListener(this);
		mAdapter = new HotPostsAdapter(getActivity());
		listview_note.setAdapter(mAdapter);

	}

	private void firstLoadData() {
		if (mCachedActivities == null) {
			// Nothing has loaded yet, so loading is handed to the list's manual refresh instead of
			// binding cached data.
			listview_note.pull2RefreshManually();
		} else {
			mAdapter.setData(mCachedActivities);
			listview_note.setSelection(mListViewPosition);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void bindItemData(boolean isRefresh) {
		if (isRefresh) {
			mPageIndex = 1;
			// A refresh that then fails leaves no cached list for firstLoadData to rebind, because
			// onPostExecute stores the list only on success.
			mCachedActivities = null;
			new LoadTopicInfoTask(isRefresh).execute();
		} else {
			mPageIndex++;
			new LoadTopicInfoTask(isRefresh).execute();
		}
	}

	private class LoadTopicInfoTask extends AsyncTask<Void, Void, String> {
		private boolean mIsRefresh = false;

		public LoadTopicInfoTask(boolean isRefresh) {
			mIsRefresh = isRefresh;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			File cacheFile = null;
			// Only a non-refresh request for page 1 reads the disk cache. Its contents are
			// published at once, so the list fills before the network reply arrives, and the file
			// is passed on to the API call (it stays null otherwise).
			if (mPageIndex == 1 && !mIsRefresh) {
				cacheFile = CacheDirUtil.getCache(getActivity(),
						"notetab_cache");
				if (cacheFile.exists()) {
					List<TopicInfoModel> topicInfoList = GsonHelper
							.jsonToObject(
									CacheDirUtil.readString(cacheFile),
									new TypeToken<List<TopicInfoModel>>() {
									});
					if (!topicInfoList.isEmpty()) {
						datas = topicInfoList;
						publishProgress();
					}
				}
			}

			try {
				List<TopicInfoModel> result = TopicAPI.getMyTopics(
						getActivity(), mPageIndex, mPageSize, cacheFile);

				if (mIsRefresh) {
					datas = result;
				} else {
					// Load-more appends to the rows already shown, so page 2 lands after the first
					// 20 rows.
					datas.addAll(result);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any value other than "OK" means failure. A null exception message is replaced
				// with fixed text so onPostExecute can still compare the result.
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
			return "OK";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			mAdapter.setData(datas);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!result.equals("OK")) {
				listview_note.showErrorView();
				if (!mIsRefresh) {
					// Undoes the advance made in bindItemData. A failed page 3 request puts the
					// index back to 2, so the next load-more asks for page 3 again.
					mPageIndex--;
				}
			} else {
				mCachedActivities = datas;
				mAdapter.setData(datas);
				mAdapter.notifyDataSetChanged();
			}

			// Each path must end its own list indicator, whether or not the fetch succeeded.
			if (mIsRefresh) {
				listview_note.onRefreshComplete();
			} else {
				listview_note.onLoadMoreComplete();
			}
		}
	}

	@Override
	public void onLoadMore() {
		bindItemData(false);

	}

	@Override
	public void onRefresh() {
		bindItemData(true);
	}
}
