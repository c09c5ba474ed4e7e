/*
 * Shows one group's header and its paged topics in a pull-to-refresh list. onCreate starts
 * LoadGroupTask, which publishes the cached header and then requests xiaozu/group/<gid>, and calls
 * pull2RefreshManually on the list. onRefresh and onLoadMore move mPageIndex and start
 * LoadTopicsTask. On page 1 that task may first show cached rows, then it requests
 * xiaozu/topic/list/<gid>/<page>/<size>. Its onPostExecute replaces or appends the rows and turns
 * load-more off after a short page.
 */
package com.mirevo.application;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.HotPostsAdapter;
import com.mirevo.application.api.APIHelper;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.GroupModel;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.helper.GsonHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 圈子主页: the group's header and its topics (extra "gid"). Both show first what the group lists
 * prefetched ("topicpage_<gid>" and "topicpage_list_<gid>", the API's Data as APIHelper.post returns
 * it), then the server's answer, which is written back to the same files.
 */
public class TopicPageActivity extends Activity implements View.OnClickListener,
		PullToRefreshListView.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener {

	public static final String TAG = "TopicPageActivity";
	private TopicPageActivity vThis = this;
	/**
	 * The group id comes from the gid extra. It is 0 when the extra is absent, and then both
	 * requests and both cache names use 0.
	 */
	private int mGid;
	/**
	 * Pages are 1-based; refresh resets to 1 and load-more advances before its task starts.
	 */
	private int mPageIndex = 1;
	private final int PAGE_SIZE = 20;
	private PullToRefreshListView mListView;
	private HotPostsAdapter mAdapter;
	private TextView mTitle;
	private ImageView mCover;
	private TextView mName;
	private TextView mDesc;
	private TextView mCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_page);
		mGid = getIntent().getIntExtra("gid", 0);
		initView();
		new LoadGroupTask().execute();
		mListView.pull2RefreshManually();
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("圈子");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		View head = getLayoutInflater().inflate(R.layout.layout_topic_page_head, null);
		mCover = (ImageView) head.findViewById(R.id.topic_page_item_cover);
		mName = (TextView) head.findViewById(R.id.topic_page_item_name);
		mDesc = (TextView) head.findViewById(R.id.topic_page_item_create);
		mCount = (TextView) head.findViewById(R.id.topic_page_item_postcount);
		mListView = (PullToRefreshListView) findViewById(R.id.topiclist);
		// The group header is a non-selectable list header, so it scrolls away with the topics.
		mListView.addHeaderView(head, null, false);
		mListView.setCanRefresh(true);
		mListView.setCanLoadMore(true);
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadListener(this);
		mAdapter = new HotPostsAdapter(vThis);
		mListView.setAdapter(mAdapter);
	}

	private void showGroup(GroupModel group) {
		mTitle.setText(group.getName());
		mName.setText(group.getName());
		mDesc.setText(group.getDescription());
		// The member and topic counts share one line; e.g. 成员  12      帖子  340.
		mCount.setText("成员  " + group.getMemberCount() + "      帖子  " + group.getTopicCount());
		Picasso.with(vThis).load(group.getLogoUrl()).placeholder(R.drawable.empty_photo).into(mCover);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		mPageIndex = 1;
		new LoadTopicsTask(true).execute();
	}

	@Override
	public void onLoadMore() {
		mPageIndex++;
		new LoadTopicsTask(false).execute();
	}

	/**
	 * 小组信息：先显示缓存，再从服务器获取
	 */
	private class LoadGroupTask extends AsyncTask<Void, GroupModel, GroupModel> {

		@Override
		protected GroupModel doInBackground(Void... params) {
			// Each group has its own cache file named from its gid; e.g. group 7 uses topicpage_7.
			File cache = CacheDirUtil.getCache(NHApplication.getInstance(), "topicpage_" + mGid);
			// A missing file goes straight to the request, and a file that does not parse
			// publishes nothing.
			if (cache.exists()) {
				GroupModel cached = GsonHelper.jsonToObject(CacheDirUtil.readString(cache), GroupModel.class);
				if (cached != null) {
					publishProgress(cached);
				}
			}
			try {
				// No form fields are posted: the gid travels in the path and the session in the
				// cookie.
				String json = APIHelper.post(NHApplication.getInstance(), "xiaozu/group/" + mGid, null,
						SpManager.getCookie(NHApplication.getInstance()));
				GroupModel group = GsonHelper.jsonToObject(json, GroupModel.class);
				// The response is cached only when it parsed into a group, so an unparsable answer
				// never replaces a good cache.
				if (group != null) {
					CacheDirUtil.saveString(cache, json);
				}
				return group;
			} catch (Exception e) {
				Log.e(TAG, "获取小组信息发生异常");
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(GroupModel... values) {
			showGroup(values[0]);
		}

		@Override
		protected void onPostExecute(GroupModel group) {
			// A failed request leaves the cached header on screen.
			if (group != null) {
				showGroup(group);
			}
		}
	}

	/**
	 * 小组帖子：第一页先显示缓存
	 */
	private class LoadTopicsTask extends AsyncTask<Void, List<TopicInfoModel>, Object> {

		private boolean mIsRefresh;

		public LoadTopicsTask(boolean isRefresh) {
			mIsRefresh = isRefresh;
		}

		@Override
		protected Object doInBackground(Void... params) {
			// cache stays null past page 1, which limits the write below to the first page.
			File cache = null;
			if (mPageIndex == 1) {
				cache = CacheDirUtil.getCache(NHApplication.getInstance(), "topicpage_list_" + mGid);
				// Cached rows are shown only while the list is empty, so a pull-to-refresh over
				// loaded rows does not flash older data.
				if (mAdapter.getCount() == 0 && cache.exists()) {
					List<TopicInfoModel> cached = GsonHelper.jsonToObject(CacheDirUtil.readString(cache),
							new TypeToken<List<TopicInfoModel>>() {
							});
					if (cached != null && cached.size() > 0) {
						publishProgress(cached);
					}
				}
			}
			try {
				// The page and its size go in the path; e.g. group 7, page 2 requests
				// xiaozu/topic/list/7/2/20.
				String json = APIHelper.post(NHApplication.getInstance(), "xiaozu/topic/list/" + mGid + "/"
						+ mPageIndex + "/" + PAGE_SIZE, null, SpManager.getCookie(NHApplication.getInstance()));
				List<TopicInfoModel> list = GsonHelper.jsonToObject(json, new TypeToken<List<TopicInfoModel>>() {
				});
				// An unparsable answer counts as an empty page and is not cached. On a refresh it
				// clears the list, and its size of 0 turns load-more off.
				if (list == null) {
					list = new ArrayList<TopicInfoModel>();
				} else if (cache != null) {
					CacheDirUtil.saveString(cache, json);
				}
				return list;
			} catch (Exception e) {
				Log.e(TAG, "获取小组帖子发生异常");
				e.printStackTrace();
				// Errors are returned as the message string, or 未知异常 when the exception has no
				// message. onPostExecute tells them from rows by their type.
				return e.getMessage() == null ? "未知异常" : e.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(List<TopicInfoModel>... values) {
			mAdapter.setData(values[0]);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof List<?>) {
				List<TopicInfoModel> list = (List<TopicInfoModel>) result;
				// The first page replaces the list (and the cached rows); later pages are appended.
				// A short page is the last one.
				if (mIsRefresh) {
					mAdapter.setData(list);
				} else {
					mAdapter.addDataToTail(list);
				}
				// E.g. 20 rows keep load-more on, while 7 rows or 0 turn it off until a refresh
				// returns a full page of 20.
				mListView.setCanLoadMore(list.size() == PAGE_SIZE);
				mAdapter.notifyDataSetChanged();
			} else {
				ViewHub.showLongToast(vThis, (String) result);
				// A failed next page is asked for again on the next load-more.
				if (!mIsRefresh) {
					mPageIndex--;
				}
			}
			// Both completion calls run on every outcome, ending whichever gesture started the
			// task.
			mListView.onRefreshComplete();
			mListView.onLoadMoreComplete();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
