/*
 * Shows the user's groups and the other groups on pager tabs. LoadDataTask fetches both lists in
 * the background behind a loading dialog, keeping the user's groups in itemList and the rest of
 * the full list in otherList. onPostExecute then builds a single-tab layout when itemList is empty
 * and a two-tab layout otherwise. onActivityResult moves a returned group between the two lists
 * and either updates the existing WeBizFragments or rebuilds the tabs. itemList and otherList are
 * the state that all of these read and change.
 */
package com.mirevo.application;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.api.GroupAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.model.GroupModel;
import com.mirevo.application.model.TabModel;
import com.mirevo.application.pageindicator.TabPageIndicatorBackIcon;
import com.mirevo.application.pageradapter.BasePagerAdapter;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreBizFragment extends FragmentActivity implements View.OnClickListener {

	private TextView mTitle;
	private TextView tvTitle;

	private BasePagerAdapter pagerAdapter;
	private TabPageIndicatorBackIcon indicator;
	/**
	 * The same object as this, used wherever an activity or context is needed, including inside
	 * LoadDataTask.
	 */
	private MoreBizFragment activity = this;
	private WeBizFragment myFragment;
	private WeBizFragment otherFragment;
	private List<GroupModel> itemList = null;
	private List<GroupModel> otherList = null;
	private LoadingDialog mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bizframent);
		initTitleBar();
		initview();
		new LoadDataTask().execute((Void) null);

	}

	private void initview() {
		// Both lists start empty so onPostExecute and initTabsForMore can read their sizes even
		// when loading fails.
		itemList = new ArrayList<GroupModel>();
		otherList = new ArrayList<GroupModel>();
		mLoading = new LoadingDialog(activity);
		mTitle = (TextView) activity.findViewById(R.id.tv_title);
		mTitle.setVisibility(View.GONE);
	}

	public class LoadDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading.start(getString(R.string.items_loadData_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			if (mLoading.isShowing()) {
				mLoading.dismiss();
			}
			// A failure shows its message but tabs are still built from whatever the lists hold;
			// with itemList still empty this leads to initTabsForNew.
			if (!"OK".equals(result)) {
				ViewHub.showLongToast(activity, result);
			}
			if (itemList.size() == 0)
				initTabsForNew();
			else
				initTabsForMore();
		}

		@Override
		protected String doInBackground(Void... params) {
			File cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "weishangquan");
			try {
				// Both requests use page 1, size 20, the same cache file and false as the last
				// argument.
				itemList = GroupAPI.getMyGroupList(NHApplication.getInstance(), 1, 20, cacheFile, false);
				List<GroupModel> allgroupfilter = GroupAPI.getGroupListFilter(NHApplication.getInstance(), 1, 20,
						cacheFile, false);
				// 不在“我的圈子”中的圈子归入“其他圈子”
				List<String> filter = new ArrayList<String>();
				// Ids are compared as strings; my groups 3 and 7 with a full list of 3, 5, 7 leave
				// otherList = [5]. A group listed twice in the full list is added twice.
				for (GroupModel it : itemList) {
					filter.add("" + it.getGroupID());
				}
				for (GroupModel model : allgroupfilter) {
					if (!filter.contains("" + model.getGroupID())) {
						otherList.add(model);
					}
				}
				Logger.e("my group size=  " + itemList.size() + "   " + otherList.size());
				return "OK";
			} catch (Exception ex) {
				ex.printStackTrace();
				// A null message is replaced by a fixed text so the toast never receives null.
				return ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}
		}

	}

	/**
	 * Used when itemList is empty: one tab holding a WeBizFragment built with null, the indicator
	 * hidden and the "更多圈子" title shown in its place.
	 */
	private void initTabsForNew() {
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("更多圈子");
		pagerAdapter = new BasePagerAdapter(getSupportFragmentManager());
		List<TabModel> tabs = new ArrayList<TabModel>();
		TabModel myTab = new TabModel();
		myFragment = new WeBizFragment(null);
		myTab.setFragment(myFragment);
		tabs.add(myTab);
		pagerAdapter.setTabs(tabs);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(1);
		pager.setOnPageChangeListener(null);
		TabPageIndicatorBackIcon indicator = (TabPageIndicatorBackIcon) findViewById(R.id.indicator);
		indicator.setVisibility(View.GONE);
		indicator.setStyleAttrId(R.attr.my_tabpage_style);
		indicator.setViewPager(pager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A missing gid reads as 0 and is ignored.
			int gid = data.getIntExtra("gid", 0);
			if (gid > 0) {
				// 在“我的圈子”和“其他圈子”之间移动该圈子
				if (null != itemList) {
					boolean findflag = false;
					for (GroupModel it : itemList) {
						if (it.getGroupID() == gid) {
							if (null == otherList) {
								otherList = new ArrayList<GroupModel>();
							}
							otherList.add(0, it);
							itemList.remove(it);
							findflag = true;
							break;
						}
					}
					if (!findflag) {
						for (GroupModel it : otherList) {
							if (it.getGroupID() == gid) {
								itemList.add(0, it);
								otherList.remove(it);
								break;
							}
						}
					}
				}

				// Existing fragments receive the changed lists; if either is missing, for example
				// because no "other" tab was built while otherList was empty, the whole pager is
				// rebuilt.
				if ((myFragment != null) && (null != otherFragment)) {
					myFragment.update(itemList);
					otherFragment.update(otherList);
				} else {
					initTabsForMore();
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initTabsForMore() {
		mTitle.setVisibility(View.GONE);
		pagerAdapter = new BasePagerAdapter(getSupportFragmentManager());
		List<TabModel> tabs = new ArrayList<TabModel>();
		TabModel myTab = new TabModel();
		Logger.e("item size .." + itemList.size());
		// myFragment is kept across rebuilds and handed the current list, while otherFragment is
		// created anew each time otherList is non-empty; with an empty otherList the indicator is
		// hidden and only the "我的圈子" tab remains.
		if (myFragment == null)
			myFragment = new WeBizFragment(itemList);
		else {
			myFragment.setItemList(itemList);
		}
		myTab.setFragment(myFragment);
		myTab.setPageTitle("我的圈子");
		myTab.setIconResId(R.drawable.tab_circle_rect_left);
		tabs.add(myTab);
		if (null == indicator)
			indicator = (TabPageIndicatorBackIcon) findViewById(R.id.indicator);
		if (otherList.size() > 0) {
			indicator.setVisibility(View.VISIBLE);
			TabModel otherTab = new TabModel();
			otherFragment = new WeBizFragment(otherList);
			otherTab.setFragment(otherFragment);
			otherTab.setPageTitle("其他圈子");
			otherTab.setIconResId(R.drawable.tab_circle_rect_right);
			tabs.add(otherTab);
		} else {
			indicator.setVisibility(View.GONE);
		}
		pagerAdapter.setTabs(tabs);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(null);
		indicator.setStyleAttrId(R.attr.my_tabpage_style);
		indicator.setViewPager(pager);
	}

	private void initTitleBar() {
		ImageView iv = (ImageView) activity.findViewById(R.id.top_left_back);
		iv.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_back:
			finish();
			break;
		default:
			break;
		}
	}
}
