/*
 * Lists ActivityModel entries in a fixed number of rows chosen in the constructor, whatever the
 * size of the list given through setHotList. getItem returns an entry only while the list size
 * equals that fixed count. getView fills a row's title, shop name, group name and comment count
 * only for positions inside the list that hold a non-null entry.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.ActivityModel;

import java.util.List;

public class SoftcacheAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Row count reported to the list view, which does not change when hotList is replaced.
	 */
	private int size;
	private List<ActivityModel> hotList;

	public SoftcacheAdapter(Context context, int size) {

		this.context = context;
		this.size = size;
	}

	public List<ActivityModel> getHotList() {
		return hotList;
	}

	public void setHotList(List<ActivityModel> hotList) {
		this.hotList = hotList;
	}

	@Override
	public int getCount() {

		return size;
	}

	@Override
	public Object getItem(int position) {

		// A missing list or one whose size differs from size gives null for every position.
		if (hotList == null || hotList.size() != size)
			return null;
		return hotList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_agency, null);
			holder.headimg = (ImageView) convertView
					.findViewById(R.id.recommend_headimg);
			holder.shopName = (TextView) convertView
					.findViewById(R.id.tv_shopname);
			holder.title = (TextView) convertView
					.findViewById(R.id.recommend_title);
			holder.img1 = (ImageView) convertView
					.findViewById(R.id.recommend_img1);
			holder.img2 = (ImageView) convertView
					.findViewById(R.id.recommend_img2);
			holder.img3 = (ImageView) convertView
					.findViewById(R.id.recommend_img3);
			holder.img4 = (ImageView) convertView
					.findViewById(R.id.recommend_img4);
			holder.img5 = (ImageView) convertView
					.findViewById(R.id.recommend_img5);
			holder.updatetime = (TextView) convertView
					.findViewById(R.id.updatetime);
			holder.groupName = (TextView) convertView
					.findViewById(R.id.tv_xiaozu_name);
			holder.viewCount = (TextView) convertView
					.findViewById(R.id.viewcounts);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows beyond the list, or rows with a null entry, keep whatever text the recycled view
		// already had.
		if (hotList != null && position < hotList.size()) {
			ActivityModel activity = hotList.get(position);
			if (activity != null) {
				holder.title.setText(activity.getTitle());
				holder.shopName.setText(activity.getUserName());
				holder.groupName.setText("来自 ："
						+ activity.getGroupName());
				holder.viewCount
						.setText(activity.getCommentCount() + "");
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView headimg;
		TextView shopName;
		TextView title;

		ImageView img1;
		ImageView img2;
		ImageView img3;
		ImageView img4;
		ImageView img5;
		TextView updatetime;
		TextView groupName;
		TextView viewCount;

	}
}
