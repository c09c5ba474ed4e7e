/*
 * Feeds the GroupModel rows of the public mList to a ListView, reusing rows through a ViewHolder
 * kept as each row's tag. mList is read on every getCount and getView, so replacing or editing it
 * and then calling notifyDataSetChanged is enough to refresh. Each bind rewrites every field of
 * the holder, so a recycled row keeps nothing from its earlier group.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.GroupModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 圈子列表. The screen may swap mList for another list and then notify. Each row's tag is its
 * ViewHolder, which holds the row's position in mList.
 */
public class GroupListAdapter extends BaseAdapter {
	private Context mContext;
	public List<GroupModel> mList;

	public GroupListAdapter(Context context, List<GroupModel> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView draws nothing instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public GroupModel getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not stay tied to one group when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_webiz, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.group_item_cover);
			holder.name = (TextView) convertView.findViewById(R.id.group_item_name);
			holder.memberCount = (TextView) convertView.findViewById(R.id.group_item_membercount);
			holder.topicCount = (TextView) convertView.findViewById(R.id.group_item_topiccount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, not only on inflate, because a recycled row can now show another
		// position.
		holder.position = position;
		GroupModel model = getItem(position);
		holder.name.setText(model.getName());
		holder.memberCount.setText("成员  " + model.getMemberCount());
		holder.topicCount.setText("帖子  " + model.getTopicCount());
		// Picasso drops an earlier pending load for the same ImageView, so a fast-scrolled row
		// does not end up with the previous group's logo.
		Picasso.with(mContext).load(model.getLogoUrl()).placeholder(R.drawable.empty_photo)
				.into(holder.cover);
		return convertView;
	}

	/**
	 * position is public so code holding a row's tag can find its GroupModel with
	 * getItem(position).
	 */
	public static class ViewHolder {
		public int position;
		ImageView cover;
		TextView name;
		TextView memberCount;
		TextView topicCount;
	}
}
