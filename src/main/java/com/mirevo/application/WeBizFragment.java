/*
 * Shows the user's groups in a list, or a list handed in from outside instead. When no list is
 * given, onCreateView starts a LoadDataTask. The task first shows the groups cached in the
 * "weishangquan" file, if nothing is listed yet. It then fetches one page from GroupAPI and either
 * replaces or extends itemList. After a successful fetch, loadDataAhead fills the per-group and
 * tribe caches on its own thread. Tapping a row opens TopicPageActivity for that group, and the
 * title bar's left button opens TribeListActivity.
 */
package com.mirevo.application;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.GroupListAdapter;
import com.mirevo.application.api.APIHelper;
import com.mirevo.application.api.GroupAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.TitleHiddenHelper;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.GroupModel;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 微商圈
 */
public class WeBizFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, PullToRefreshListView.OnLoadMoreListener, PullToRefreshListView.OnRefreshListener {

	private static final String TAG = "BusinessFragment";
	private Button mButton;
	private PullToRefreshListView mListView;
	private LoadingDialog mloadingDialog;

	private View mContentView;
	private WeBizFragment vThis = this;

	/**
	 * One-based page number passed to getMyGroupList. A refresh resets it to 1, and a load-more
	 * increments it before the request.
	 */
	private int mPageIndex = 1;
	private int mPageSize = 20;

	/**
	 * The list the adapter is pointed at. doInBackground reassigns or extends it on the worker
	 * thread, and onProgressUpdate and onPostExecute then hand it to the adapter on the UI thread.
	 */
	private List<GroupModel> itemList = null;
	private GroupListAdapter adapter;
	private LoadDataTask loadDataTask;
	private TitleHiddenHelper titleHelper = new TitleHiddenHelper();;

	/**
	 * A list given here (by the more-groups screen) is shown instead of loading the user's groups.
	 */
	private List<GroupModel> mGivenList;

	public WeBizFragment() {
	}

	public WeBizFragment(List<GroupModel> list) {
		mGivenList = list;
	}

	public void setItemList(List<GroupModel> list) {
		mGivenList = list;
	}

	/**
	 * Shows the list now when the view exists, else when it is created.
	 */
	public void update(List<GroupModel> list) {
		mGivenList = list;
		// adapter is created in initView, so before onCreateView this only stores the list, and
		// onCreateView calls update again. The adapter is given the same list object.
		if (adapter != null) {
			itemList = list;
			adapter.mList = itemList;
			adapter.notifyDataSetChanged();
		}
	}

	public static WeBizFragment newInstance() {
		return new WeBizFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.e("wei quan fragment	onDetach");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.e("wei quan fragment	onResume");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.frgm_webiz, container, false);
		initView(mContentView);
		// A given list skips loading entirely, so no cache read, network request or prefetch
		// happens for it.
		if (mGivenList != null) {
			update(mGivenList);
			return mContentView;
		}
		loadData();
		return mContentView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initView(View view) {
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText("我的圈子");
		Button backBtn = (Button) view.findViewById(R.id.titlebar_btnLeft);
		backBtn.setText("");
		backBtn.setCompoundDrawables(null, null, null, null);
		backBtn.setBackgroundResource(R.drawable.list_tribe);
		// The cast requires the button's parent to be a RelativeLayout. The button is made a
		// square of 30 dp, converted to pixels by dip2px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
		params.width = params.height = FunctionHelper.dip2px(getResources(),
				30);
		backBtn.setLayoutParams(params);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		itemList = new ArrayList<GroupModel>();
		mloadingDialog = new LoadingDialog(getActivity());
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.lv_community);
		// Both pull gestures are switched off here, so onRefresh and onLoadMore run only if they
		// are switched on again.
		mListView.setCanLoadMore(false);
		mListView.setCanRefresh(false);
		mListView.setMoveToFirstItemAfterRefresh(true);
		mListView.setOnItemClickListener(this);
		initItemAdapter();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			Intent intent = new Intent(getActivity(), TribeListActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取数据
	 */
	private void loadData() {
		// true makes the fetched page replace itemList. mPageIndex is left as it is, which is 1 on
		// a fresh fragment.
		loadDataTask = new LoadDataTask(true);
		loadDataTask.execute(new Void[] { null });
	}

	private void initItemAdapter() {
		if (itemList == null) {
			itemList = new ArrayList<GroupModel>();
		}
		adapter = new GroupListAdapter(getActivity(), itemList);
		mListView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The row index comes from the adapter's ViewHolder tag, not arg2, so the tag must be that
		// holder type. It indexes the list the adapter shows.
		GroupListAdapter.ViewHolder holder = (GroupListAdapter.ViewHolder) arg1.getTag();
		GroupModel model = adapter.mList.get(holder.position);
		Intent intent = new Intent(getActivity(), TopicPageActivity.class);
		intent.putExtra("gid", model.getGroupID());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		bindItemData(true);
	}

	private void bindItemData(boolean isRefresh) {
		// Refresh always asks for page 1. Load-more increments first, so the first load-more after
		// startup requests page 2.
		if (isRefresh) {
			mPageIndex = 1;
			loadDataTask = new LoadDataTask(isRefresh);
			loadDataTask.execute(new Void[] { null });
		} else {
			mPageIndex++;
			loadDataTask = new LoadDataTask(isRefresh);
			loadDataTask.execute(new Void[] { null });
		}
	}

	@Override
	public void onLoadMore() {
		bindItemData(false);
	}

	/**
	 * 下拉刷新等待数据
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, String> {

		/**
		 * Chooses between replacing and appending in doInBackground, and which completion call the
		 * list view gets.
		 */
		private boolean mIsRefresh = false;

		public LoadDataTask(boolean isRefresh) {
			mIsRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			// result is "OK" on success, otherwise the exception text, so it is never null here.
			// On failure only a toast is shown and the adapter keeps its old list.
			if (!result.equals("OK")) {
				ViewHub.showLongToast(getActivity(), result);
			} else {
				if (mIsRefresh) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadMoreComplete();
				}
				// Reassigned rather than notified alone, because doInBackground may have replaced
				// itemList with a new object.
				adapter.mList = itemList;
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Runs on the UI thread after publishProgress, so the cached list appears before the
			// network fetch ends.
			adapter.mList = itemList;
			adapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			File cache = CacheDirUtil.getCache(NHApplication.getInstance(),
					"weishangquan");
			// show the cached list first while the fresh one is loading
			if (itemList.size() == 0 && cache.exists()) {
				List<GroupModel> list = GsonHelper
						.jsonToObject(CacheDirUtil.readString(cache),
								new TypeToken<List<GroupModel>>() {
								});
				if (list != null && list.size() > 0) {
					itemList = list;
					Logger.e("wei cache size = " + itemList.size());
					publishProgress();
				}
			}
			try {
				// The same cache file is passed to the API call. Any exception here, including a
				// null list reaching size(), lands in the catch below with itemList unchanged.
				List<GroupModel> list = GroupAPI.getMyGroupList(
						NHApplication.getInstance(), mPageIndex, mPageSize, cache);
				Logger.e("wei get size = " + list.size());
					if (mIsRefresh) {
						itemList = list;
					} else {
						itemList.addAll(list);
					}
					// Prefetch starts only after a successful fetch and walks the itemList just
					// set.
					loadDataAhead();
					result = "OK";

			} catch (Exception e) {
				Log.e(TAG, "获取微商圈列表发生异常");
				e.printStackTrace();
				// Falls back to a fixed message when the exception has none.
				result = e.getMessage() == null ? "未知异常" : e.getMessage();
			}
			return result;
		}
	}
	
	/**
	 * Prefetches group pages, topic lists and the tribe list into the cache
	 * when they are not cached yet.
	 */
	private void loadDataAhead(){
		// Waits 2 seconds, then for each group fetches the group page and its first topics only
		// when the matching cache file is missing. It pauses 100 ms after each such fetch and
		// fetches the tribe list once at the end. A failed request leaves its file absent, so a
		// later run tries again.
		new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				long time = System.currentTimeMillis();
				for (GroupModel model : itemList) {
					File cacheFile = CacheDirUtil.getCache(
							NHApplication.getInstance(),
							"topicpage_" + model.getGroupID());
					if (!cacheFile.exists()) {
						String cookie = SpManager.getCookie(NHApplication
								.getInstance());
						String url = "xiaozu/group/" + model.getGroupID();
						String result = null;
						try {
							result = APIHelper.post(NHApplication.getInstance(),
									url, null, cookie);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result != null) {
							CacheDirUtil.saveString(cacheFile, result);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					cacheFile = CacheDirUtil.getCache(
							NHApplication.getInstance(),
							"topicpage_list_" + model.getGroupID());
					if (!cacheFile.exists()) {
						String cookie = SpManager.getCookie(NHApplication
								.getInstance());
						String url = "xiaozu/topic/list/"
								+ model.getGroupID() + "/" + 1 + "/" + 5;
						String result = null;
						try {
							result = APIHelper.post(NHApplication.getInstance(),
									url, null, cookie);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (result != null) {
							CacheDirUtil.saveString(cacheFile, result);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				File cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(),
						"tribeList_cache");
				if (!cacheFile.exists()) {
					String cookie = SpManager.getCookie(NHApplication
							.getInstance());
					String url = "xiaozu/tribe/list/";
					String result = null;
					try {
						result = APIHelper.post(NHApplication.getInstance(),
								url, new HashMap(), cookie);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (result != null) {
						CacheDirUtil.saveString(cacheFile, result);
					}
				}
				// The elapsed time excludes the initial 2 second sleep, because time is taken
				// after it.
				Logger.e("load data ahead time = " + (System.currentTimeMillis() - time));
			}
		}.start();
	}

}
