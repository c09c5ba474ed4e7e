/*
 * Binds TopicInfoModel rows from BaseHotAdapter into recycled views held in a ViewHolder tag, and
 * makes each whole row a link into PostDetailActivity. Const.getShopLogo derives the poster's logo
 * url from the user id, both for display and for the intent, so the detail screen gets the same
 * picture. Every bind sets a fresh click listener that captures that bind's model.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.common.Const;
import com.mirevo.application.model.TopicInfoModel;
import com.squareup.picasso.Picasso;

/**
 * 帖子列表 (hot posts, my posts, a group's topics): the poster's shop logo, title, summary, group,
 * time and reply count of each topic. A tap on a row opens the topic's post.
 */
public class HotPostsAdapter extends BaseHotAdapter {

	public HotPostsAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_hot_posts, parent, false);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.hotpost_headimg);
			holder.title = (TextView) convertView.findViewById(R.id.hotpost_title);
			holder.message = (TextView) convertView.findViewById(R.id.hotpost_message);
			holder.groupName = (TextView) convertView.findViewById(R.id.hotpost_groupName);
			holder.time = (TextView) convertView.findViewById(R.id.hotpost_lastPostTime);
			holder.replyCount = (TextView) convertView.findViewById(R.id.hotpost_viewcount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// final so the click listener below can capture this bind's model.
		final TopicInfoModel model = getItem(position);
		holder.title.setText(model.getTitle());
		holder.message.setText(model.getContent());
		holder.groupName.setText(model.getGroupName());
		holder.time.setText(model.getCreateTime());
		holder.replyCount.setText("回复 " + model.getReplyCount());
		Picasso.with(mContext).load(Const.getShopLogo(model.getUserID()))
				.placeholder(R.drawable.empty_photo).into(holder.head);
		// Replacing the listener on every bind matters for recycling: a row reused for another
		// topic must open that topic, not the one it was first made for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PostDetailActivity.class);
				// The detail screen gets four extras: the topic id, the logo url, the title, and
				// Const.PostType.TOPIC as the post type.
				intent.putExtra("EXTRA_TID", model.getID());
				intent.putExtra("EXTRA_LOGO_URL", Const.getShopLogo(model.getUserID()));
				intent.putExtra("EXTRA_POST_TITLE", model.getTitle());
				intent.putExtra("EXTRA_POST_TYPE", Const.PostType.TOPIC);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView head;
		TextView title;
		TextView message;
		TextView groupName;
		TextView time;
		TextView replyCount;
	}
}
