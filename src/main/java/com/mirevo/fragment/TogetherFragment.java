/*
 * Shows a paged list of TogetherModel items under a fixed title bar. A background task loads each
 * page by posting the page index and page size. currentPage is shared by the refresh listener, the
 * load-more listener and that task. Pull-to-refresh sets it back to 1, load-more raises it, and a
 * failed later page lowers it again. When the first page loads into an empty list, the cached JSON
 * is shown first and the fresh response is then saved to that cache. Tapping a row opens the post
 * detail screen for that item.
 */
package com.mirevo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.NHApplication;
import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.adapter.TogetherAdapter;
import com.mirevo.application.api.APIHelper;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.TogetherModel;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class TogetherFragment extends Fragment {

	private PullToRefreshListView mListView;
	private TextView headerTextView;
	/**
	 * The 1-based page that the next or running load asks for.
	 */
	private int currentPage;
	private TogetherAdapter mAdapter;
	/**
	 * A page with fewer or more than this many items ends load-more until the next refresh.
	 */
	private static final int PAGE_SIZE = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Each new view starts again at page 1, and this must be set before initData reads it.
		currentPage = 1;
		View view = initView(inflater.getContext());
		initData();
		return view;
	}

	public static int sp2px(Context context, float spValue) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 14sp at a
		// scaledDensity of 2.0 gives 28.5, which becomes 28.
		return (int) (spValue * scale + 0.5f);
	}

	private View initView(Context context) {
		LinearLayout listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		mListView = new PullToRefreshListView(context);
		// With an id the list keeps its state when the screen saves it; a tab with no state to
		// save breaks the support library's state save while another tab is in front.
		mListView.setId(R.id.lv_together);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		headerTextView = new TextView(context);
		ViewGroup.LayoutParams headerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				FunctionHelper.dip2px(context.getResources(), 48f));
		headerTextView.setGravity(Gravity.CENTER);
		headerTextView.setBackgroundColor(context.getResources().getColor(R.color.top_bar_bg));
		headerTextView.setTextColor(Color.WHITE);
		headerTextView.setTextSize(20f);
		headerTextView.setText("团批");
		listLayout.addView(headerTextView, headerParams);
		listLayout.addView(mListView);
		mAdapter = new TogetherAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The position comes from the row view's tag under this key, not from i. Each row
				// must carry an Integer there, or the unboxing fails.
				int position = (Integer) view.getTag(com.mirevo.library.R.drawable.ic_launcher);
				TogetherModel model = mAdapter.getItem(position);
				Intent fIntent = new Intent(adapterView.getContext(), PostDetailActivity.class);
				fIntent.putExtra("EXTRA_TID", model.getID());
				fIntent.putExtra("EXTRA_POST_TITLE", model.getTitle());
				fIntent.putExtra("EXTRA_POST_TYPE", Const.PostType.ACTIVITY);
				view.getContext().startActivity(fIntent);
			}
		});
		mListView.setCanRefresh(true);
		mListView.setCanLoadMore(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				currentPage = 1;
				initData();
				// This turns load-more back on, because a short page may have turned it off.
				mListView.setCanLoadMore(true);
			}
		});
		mListView.setOnLoadListener(new PullToRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The page is raised before the load starts, and onPostExecute lowers it again if
				// the load fails.
				currentPage++;
				initData();
			}
		});

		return listLayout;
	}

	private void initData() {
		// The progress type carries the cached list, so it reaches the adapter on the UI thread
		// before the network result arrives.
		new AsyncTask<Void, List<TogetherModel>, List<TogetherModel>>() {
			@Override
			protected List<TogetherModel> doInBackground(Void... voids) {
				File cacheFile = null;
				Logger.e("init data = " + currentPage + "  " + mAdapter.getCount());
				// Show cached data first when loading the first page into an empty list
				if (currentPage == 1 && mAdapter.getCount() == 0) {
					// cacheFile is only set on this path, so only a first page loaded into an
					// empty list is written back to the cache.
					cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "together_cache");
					List<TogetherModel> list = GsonHelper.jsonToObject(CacheDirUtil.readString(cacheFile),
							new TypeToken<List<TogetherModel>>() {
							});
					publishProgress(list);
				}
				// The stored cookie is sent along as the request token.
				String token = SpManager.getCookie(NHApplication.getInstance());
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("pageindex", String.valueOf(currentPage));
				param.put("pagesize", String.valueOf(PAGE_SIZE));
				String json = null;
				try {
					json = APIHelper.post(NHApplication.getInstance(), "xiaozu/activity/gettuanlist", param, token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.e("tuan list = " + json);
				// The raw JSON is cached only when it arrived and this load read the cache, so the
				// next cold start shows the newest first page.
				if (json != null && cacheFile != null) {
					CacheDirUtil.saveString(cacheFile, json);
				}
				return GsonHelper.jsonToObject(json, new TypeToken<List<TogetherModel>>() {
				});
			}

			@Override
			protected void onPostExecute(List<TogetherModel> list) {
				if (list != null) {
					// With a page size of 6, a page of 6 items keeps load-more on. A page of 4 or
					// 0 items turns it off.
					if (list.size() != PAGE_SIZE) {
						mListView.setCanLoadMore(false);
					}
					// An empty page leaves the adapter as it was, so on page 1 any cached items
					// stay on screen.
					if (list.size() > 0) {
						// Page 1 replaces the list contents, and any later page is added to the
						// end.
						if (currentPage == 1) {
							mAdapter.refresh(list);
						} else {
							mAdapter.loadMore(list);
						}
					}
				} else if (currentPage > 1) {
					// A failed next page is asked for again on the next load-more.
					currentPage--;
				}
				// Both completions are signalled whichever gesture started the load, so neither
				// indicator is left spinning.
				mListView.onRefreshComplete();
				mListView.onLoadMoreComplete();
			}

			@Override
			protected void onProgressUpdate(List<TogetherModel>... togetherModels) {
				// A null here means no cached list was parsed, and nothing is shown.
				if (togetherModels[0] != null) {
					mAdapter.refresh(togetherModels[0]);
				}
			}
		}.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
