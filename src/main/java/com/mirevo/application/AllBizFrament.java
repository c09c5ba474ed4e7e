/*
 * Shows the 微商圈 home screen: two fixed rows that open HotPostActivity and HotActivity, and a grid
 * of groups read from the local database that always ends with a "更多圈子" tile. On creation a
 * background thread fetches first pages for four lists whose cache files do not exist yet, so
 * screens such as HotActivity, which reads "hot_activity_cache", have rows to show before their
 * own request returns. onCreateView must set mContentView before initView runs, because the title
 * bar and row helpers look their views up under it. Grid taps open a group's topic page or, for
 * the extra tile, MoreBizFragment.
 */
package com.mirevo.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.adapter.GroupGridAdapter;
import com.mirevo.application.api.APIHelper;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.GroupModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 微商圈主界面
 * 
 */
public class AllBizFrament extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View mContentView;
	private View mtitlesView;
	private GridView mGv;
	private List<GroupModel> mList;

	public static AllBizFrament newInstance() {
		return new AllBizFrament();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadDataAhead();
	}

	/***
	 * 预先加载各列表第一页数据并写入缓存（仅在缓存不存在时）
	 */
	private void loadDataAhead() {
		// The thread starts on every onCreate and uses only the application context, so it runs on
		// whether or not the fragment is still shown.
		new Thread() {
			public void run() {

				try {
					// Waits 500 ms before the first request and 100 ms before each later one; an
					// interrupt is only logged and the requests still go ahead.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				File cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "hot_post_cache");
				String jsonString = "";
				// The same page-1, size-10 params and the same cookie are reused for all four
				// requests.
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageindex", "1");
				params.put("pagesize", "10");

				String cookie = SpManager.getCookie(NHApplication.getInstance());
				// A cache is written only when its file is missing, so an existing cache is never
				// refreshed here; an empty or failed response writes nothing, which leaves the
				// file missing and lets the next onCreate try again.
				if (!cacheFile.exists()) {
					try {
						jsonString = APIHelper.post(NHApplication.getInstance(), "xiaozu/topic/digestlist/", params,
								cookie);
					} catch (Exception e) {
						e.printStackTrace();

					}

					if (jsonString != null && jsonString.length() > 0) {
						CacheDirUtil.saveString(cacheFile, jsonString);
					}
				}

				cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "hot_activity_cache");
				if (!cacheFile.exists()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// Cleared before each request so a failed call cannot save the previous list's
					// response into this cache.
					jsonString = "";
					try {
						jsonString = APIHelper.post(NHApplication.getInstance(), "xiaozu/activity/recommendlist/", params,
								cookie);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (jsonString != null && jsonString.length() > 0) {
						CacheDirUtil.saveString(cacheFile, jsonString);
					}
				}

				cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "collectionactivityTab_1");
				if (!cacheFile.exists()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					jsonString = "";
					try {
						jsonString = APIHelper.post(NHApplication.getInstance(), "xiaozu/my/collect/activitys/", params,
								cookie);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (jsonString != null && jsonString.length() > 0) {
						CacheDirUtil.saveString(cacheFile, jsonString);
					}
				}

				cacheFile = CacheDirUtil.getCache(NHApplication.getInstance(), "notetab_cache");
				if (!cacheFile.exists()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					jsonString = "";
					try {
						jsonString = APIHelper.post(NHApplication.getInstance(), "xiaozu/my/collect/topics/", params,
								cookie);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (jsonString != null && jsonString.length() > 0) {
						CacheDirUtil.saveString(cacheFile, jsonString);
					}
				}

			};
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.frgm_allweiz, container, false);
		initView(mContentView);
		return mContentView;
	}

	/***
	 * 初始化界面
	 * 
	 * @param view
	 */
	private void initView(View view) {
		initTitleBar();
		initItem(R.id.all_weiz_topic, R.drawable.icon_top_topic, "精华帖");
		initItem(R.id.all_weiz_activity, R.drawable.icon_top_activity, "热门活动");
		mGv = (GridView) view.findViewById(R.id.grd_group);

		// With fewer than 5 stored groups the list is emptied, so the grid shows only the "more"
		// tile; for example 3 groups give 1 tile and 6 groups give 7.
		ClassAndStyleDao dao = new ClassAndStyleDao(getActivity());
		mList = dao.GetAllGroup();
		if (mList.size() < 5)
			mList.clear();

		// The appended tile has group id -1, which fails onItemClick's id > 0 test and so opens
		// MoreBizFragment instead of a topic page.
		GroupModel item = new GroupModel();
		item.setName("更多圈子");
		item.setGroupID(-1);
		item.setLogo(R.drawable.gdq_more);

		mList.add(item);
		GroupGridAdapter adapter = new GroupGridAdapter(getActivity(), mList);
		mGv.setAdapter(adapter);
		mGv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GroupModel item = (GroupModel) parent.getItemAtPosition(position);
		// Only positive ids are taken as real groups; the id travels as the "gid" extra.
		if (item.getGroupID() > 0) {
			Intent intent = new Intent(getActivity(), TopicPageActivity.class);
			intent.putExtra("gid", item.getGroupID());
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), MoreBizFragment.class);
			startActivity(intent);
		}

	}

	private void initTitleBar() {
		mtitlesView = mContentView.findViewById(R.id.title);
		final TextView tvTitle = (TextView) mtitlesView.findViewById(R.id.tv_title);
		tvTitle.setText("微商圈");
	}

	/***
	 * 初始化每一项
	 * 
	 * @param viewId
	 * @param imgResId
	 * @param text
	 */
	private void initItem(int viewId, int imgResId, String text) {
		// viewId names a row whose tv_left_text and iv_left_icon children get the label and icon;
		// the row itself reports clicks to onClick.
		View v = mContentView.findViewById(viewId);
		v.setOnClickListener(this);
		TextView tv = (TextView) v.findViewById(R.id.tv_left_text);
		ImageView ivLeftIcon = (ImageView) v.findViewById(R.id.iv_left_icon);
		tv.setText(text);
		ivLeftIcon.setImageResource(imgResId);
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by view id; any other id falls through and does nothing.
		switch (v.getId()) {
		case R.id.all_weiz_topic:
			startActivity(new Intent(v.getContext(), HotPostActivity.class));
			break;

		case R.id.all_weiz_activity:
			startActivity(new Intent(v.getContext(), HotActivity.class));
			break;
		default:
			break;
		}
	}
}
