/*
 * Shows a paged list of shop items for one category and optional style, taken from the intent
 * extras "catid", "styleid" and "catname". loadData sets the page index and starts a Task. The
 * Task's background step reads a per-page cache file or else calls AgentAPI.GetItems, and
 * onItemsLoaded passes the result into the AllItemAdapter. Pull-down reloads page 1 and pull-up
 * asks for the next page, with mIsLoadingPosts letting one load run at a time. A style grid,
 * toggled by the title bar's right button, relaunches this activity with the chosen style, and
 * scrolling starts a side thread that requests the following page without using its result.
 */
package com.mirevo.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.AllItemAdapter;
import com.mirevo.application.adapter.StyleAdapter;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.model.ShopItemListResultModel;
import com.mirevo.application.model.StyleModel;
import com.mirevo.application.pulltorefresh.library.PullToRefreshBase;
import com.mirevo.application.pulltorefresh.library.PullToRefreshListView;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllItemActivity extends FragmentActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Names the job a Task runs; LOAD_DATA is its only value, and both switches on it act only on
	 * that case.
	 */
	private enum Step {
		LOAD_DATA
	}
	/**
	 * Request code passed with each item-details launch.
	 */
	private static final int REQUEST_ITEM_DETAILS = 1;
    private String mCatID;
    private String mStyleID;
    private ListView mListView;
    private AllItemAdapter mAdapter;
    private PullToRefreshListView mPullRefreshScrollview;
    /**
     * Page to fetch, counted from 1. loadData resets it to 1 or adds 1, and onItemsLoaded steps it
     * back when a next page fails or comes back empty.
     */
    private int mPageIndex = 1;
	private final int PAGE_SIZE = 20;
    /**
     * Set by loadData and cleared only in onItemsLoaded, so a pull made while a Task runs is
     * dropped.
     */
    private boolean mIsLoadingPosts;
    /**
     * Whether the running load replaces the list (page 1) or appends to it.
     */
    private boolean mIsRefresh = true;
    private AllItemActivity mContext = this;
	private List<ShopItemListModel> mCachePosts;
	private Button btnLeft;
	private Button btnRight;
	private String mCatName;
	private GridView mGvStyle;
	private List<ShopItemListModel> mCachelist;
	private String mStyleName;
	private boolean mIsShow = false;
	private View mLoadingView;
	private ImageView mIvLoading;
	private Animation mIconLoadingAnimation;
	private LoadingDialog mloadingDialog;
	/**
	 * Prefetch gate for onScroll. True blocks a new prefetch thread, and doInBackground sets it
	 * back to false on each load, so another prefetch can start after every load.
	 */
	private boolean mIsLoading = false;
	private Thread loaddatathread;
	/**
	 * Set once the last list row is visible and not cleared in this class, so every later
	 * scroll-state change interrupts the prefetch thread.
	 */
	private boolean mIsLastRow = false;
	/**
	 * Cache file of the page the latest Task loaded; assigned in doInBackground on the worker
	 * thread.
	 */
	private File cacheFile = null;
	/**
	 * Set on the first pull-down and not reset in this class. From then on, page 1 skips the cache
	 * read and is fetched through AgentAPI.GetItems.
	 */
	private boolean mPulledToRefresh=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frgm_allitem);
		initView();
	}

	/**
	 * 初始化view
	 */

	private void initView() {

		// These extras feed the title, the style query and the cache key, so they are read before
		// anything else; a missing extra leaves its field null.
		Intent intent = getIntent();
		mCatID = intent.getStringExtra("catid");
		mStyleID = intent.getStringExtra("styleid");
		mCatName = intent.getStringExtra("catname");
		mloadingDialog = new LoadingDialog(mContext);
		mPullRefreshScrollview = (PullToRefreshListView) mContext
				.findViewById(R.id.pl_allitem);
		// Scroll events come from the inner ListView, not the pull-to-refresh wrapper.
		mListView = mPullRefreshScrollview.getRefreshableView();
		mListView.setOnScrollListener(this);

		mAdapter = new AllItemAdapter(mContext);
		mLoadingView = findViewById(R.id.pl_loading);
		mIvLoading = (ImageView) mLoadingView
				.findViewById(R.id.loadingdialog_loadingicon);
		mIconLoadingAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.loading);
		mIconLoadingAnimation.setInterpolator(new LinearInterpolator());
		// Tapping an item opens its details with its id, user name, retail price as a string, user
		// id and its image array under EXTRA_MORE.
		mAdapter.setListener(new AllItemAdapter.Listener() {

			@Override
			public void onAllItemClick(ShopItemListModel item) {
				Intent intent = new Intent(mContext,
						ItemDetailsActivity.class);
				intent.putExtra("EXTRA_ID", item.getID());
				intent.putExtra("EXTRA_NAME", item.getUserName());
			    intent.putExtra("EXTRA_PRICE",
		    			String.valueOf(item.getRetailPrice()));
				intent.putExtra(
						"Userid", item.getUserID());
                Bundle bundle = new Bundle();
                bundle.putStringArray("EXTRA_MORE", item.getImages());
                intent.putExtras(bundle);
                
                startActivityForResult(intent, REQUEST_ITEM_DETAILS);
			}

		});
		mListView.setAdapter(mAdapter);

		// The first load runs before the refresh listener is set, so page 1 is requested as soon
		// as the views exist.
		loadData(true);
		mPullRefreshScrollview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Makes doInBackground skip the page-1 cache from now on.
						mPulledToRefresh = true;
						loadData(true);
						// AsyncTask.execute runs onPreExecute on this thread before returning, so
						// this hides the loading view that was just shown for this pull.
						mLoadingView.setVisibility(View.GONE);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData(false);
					}

				});

		initTitleBar();
		mGvStyle = (GridView) mContext.findViewById(R.id.grd_styles);
		mGvStyle.setVisibility(View.GONE);
		mGvStyle.setFocusable(true);
		initgrid();
	}

	
	/**
	 * The grid starts with a "全部" entry whose style ID is 0, followed by the styles
	 * ClassAndStyleDao returns for the category.
	 */
	private void initgrid() {

		List<StyleModel> list = new ArrayList<StyleModel>();
		ClassAndStyleDao cs = new ClassAndStyleDao(mContext);
		StyleModel model = new StyleModel();
		model.setIshot(0);
		model.setStyleID(0);
		model.setStyleName("全部");
		list.add(model);
		list.addAll(cs.getStyleById(mCatID));

		StyleAdapter adapter = new StyleAdapter(mContext, list);
		mGvStyle.setAdapter(adapter);

		mGvStyle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A picked style restarts this activity for the same category and style. The title
				// keeps the catname text before the first dot and appends the style name, so
				// "女装.外套" with style "全部" becomes "女装.全部".
				StyleModel item = (StyleModel) parent.getItemAtPosition(position);
				Intent intent = new Intent(mContext,AllItemActivity.class);
				intent.putExtra("catid", mCatID);
				intent.putExtra("styleid",String.valueOf(item.getStyleID()));
				String[] arr = mCatName.split("\\.");
				intent.putExtra("catname", arr[0] + "." + item.getStyleName());
				
				startActivity(intent);
				// Closing this screen keeps the old list out of the back stack.
				finish();
			}

		});

	}
	/**
	 * 加载数据
	 * 
	 * @param isRefresh
	 */
	private void loadData(boolean isRefresh) {

		if (mIsLoadingPosts) {
			return;
		}
		mIsLoadingPosts = true;
		mIsRefresh = isRefresh;
		// A refresh goes back to page 1, while a pull-up moves to the next page before the Task
		// reads mPageIndex. For example, after pages 1 and 2 are shown, pull-up sets it to 3.
		if (isRefresh) {
			mPageIndex = 1;
			mCachePosts = null;
			new Task(Step.LOAD_DATA).execute();
		} else {
			mPageIndex += 1;
			new Task(Step.LOAD_DATA).execute();
		}
	}

	/**
	 * 数据加载完成后
	 * 
	 * @param result
	 */
	private void onItemsLoaded(Object result) {

		mIsLoadingPosts = false;

		// Only a List counts as data. A null or an "error:" string skips to the page rollback
		// below.
		if (result instanceof List) {
			@SuppressWarnings("unchecked")
			List<ShopItemListModel> data = (List<ShopItemListModel>) result;
			int dataSize = data.size();
			// An empty page shows a toast and leaves the list unchanged.
			if (dataSize == 0) {
				ViewHub.showShortToast(mContext, "最后一条数据");
			} else {
				if (mIsRefresh) {
					mAdapter.setData(data);
				} else {
					// Appends only when the new page's last item differs, by equals, from the
					// adapter's last item, so the same page is not added twice; a null last item
					// is appended anyway.
					ShopItemListModel newLastPost = data.get(dataSize - 1);
					ShopItemListModel oldLastPost = mAdapter.getLastItem();
					if (newLastPost == null || !newLastPost.equals(oldLastPost)) {
						mAdapter.addDataToTail(data);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		// A failed or empty next page is asked for again on the next pull-up.
		if (!mIsRefresh && (!(result instanceof List) || ((List<?>) result).isEmpty())) {
			mPageIndex -= 1;
		}
		// Ends the pull-to-refresh animation whether or not data arrived.
		mPullRefreshScrollview.onRefreshComplete();
	}

	@SuppressLint("NewApi")
	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(mCatName);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		// The right button is a 30dp square with a 20px right margin. setBackground exists only
		// from API 16, so older devices use setBackgroundDrawable.
		int size = FunctionHelper.dip2px(getResources(), 30);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.setMargins(0, 0, 20, 0);
		btnRight.setLayoutParams(lp);
		if (Build.VERSION.SDK_INT >= 16) {
			btnRight.setBackground(getResources().getDrawable(
					R.drawable.btn_right_more));
		} else {
			btnRight.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_right_more));
		}
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft: // 返回
			finish();
			break;
		case R.id.titlebar_btnRight: // 显示/隐藏款式
			// mIsShow mirrors the grid's visibility, and each tap flips both together.
			if (mIsShow == false) {
				mIsShow = true;
				mGvStyle.setVisibility(View.VISIBLE);
			} else {
				mIsShow = false;
				mGvStyle.setVisibility(View.GONE);
			}
			break;
		}
	}
	/**
	 * Runs one Step off the main thread. onPreExecute shows the spinning loading view and
	 * doInBackground fetches. onPostExecute hides the view, toasts any error and passes the result
	 * to onItemsLoaded.
	 */
	private class Task extends AsyncTask<Object, Object, Object> {
		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			mLoadingView.setVisibility(View.VISIBLE);
			mIvLoading.setAnimation(mIconLoadingAnimation);
			mIconLoadingAnimation.start();

		}

		@Override
		protected void onProgressUpdate(Object... values) {

			onItemsLoaded(values[0]);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			
			try {
				switch (mStep) {
				case LOAD_DATA:

					// Reopens onScroll's prefetch gate for the next scroll event.
					mIsLoading = false;
					ShopItemListResultModel shopitemlistresultmodel = null;
					// The cache key joins the category, style ID and page. For example, category
					// 3, style 12 and page 1 give "all_item_3_12_1".
					cacheFile = CacheDirUtil.getCache(
							getApplicationContext(), "all_item_" + mCatID + "_"
									+ mStyleID + "_" + mPageIndex);
					// The cache is read for every page except page 1 after a pull-down. If no
					// cached model comes back, the page is fetched with AgentAPI.GetItems, which
					// is given the same cacheFile.
					if(mPageIndex != 1||mPulledToRefresh == false){
					 shopitemlistresultmodel = GsonHelper
							.jsonToObject(
									CacheDirUtil
											.readString(cacheFile),
									new TypeToken<ShopItemListResultModel>() {
									});
					}
					if (shopitemlistresultmodel == null) {
						mCachelist = AgentAPI.GetItems(mContext, true, mCatID,
								mStyleID, mPageIndex, PAGE_SIZE,cacheFile);
					} else 
					{
						mCachelist = shopitemlistresultmodel.getDatas();
					}
					
					result = mCachelist;
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures come back as an "error:"-prefixed string. onPostExecute shows it as a
				// toast, and onItemsLoaded ignores anything that is not a List.
				result = "error:" + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {

			// The dialog stop is wrapped in its own try, so a failure there does not keep
			// onItemsLoaded from running.
			mLoadingView.setVisibility(View.GONE);
			mIconLoadingAnimation.cancel();
			try {
				if (mloadingDialog.isShowing()) {
					mloadingDialog.stop();
				}
			} catch (Exception e) {
			}

			// check error msg
			if (result instanceof String && ((String) result).startsWith("error:")) {
				// Only the text after the prefix is shown.
				ViewHub.showLongToast(mContext,
						((String) result).replace("error:", ""));
			}

			switch (mStep) {
			case LOAD_DATA:

				onItemsLoaded(result);
				break;
			}
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Requests the page after the current one on a plain thread, passing no cache file and
		// dropping the result. It can run while a Task is still loading.
		if (!mIsLoading) {
			mIsLoading = true;
			loaddatathread = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						AgentAPI.GetItems(mContext, true, mCatID, mStyleID,
								mPageIndex + 1, PAGE_SIZE,null);
					
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			});
			loaddatathread.start();
		}
		// The last row is visible when the first visible index plus the visible count reaches the
		// total, and an empty list never counts. For example, rows 15 to 19 of 20 give 15 + 5 =
		// 20.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > 0) {
			// 最后一行了
			mIsLastRow = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Thread.interrupt only sets the thread's flag or breaks a blocking wait. Any exception it
		// causes is printed by the catch in run.
		if (mIsLastRow) {
			// 中断预加载线程
			loaddatathread.interrupt();
		}
	}

}
