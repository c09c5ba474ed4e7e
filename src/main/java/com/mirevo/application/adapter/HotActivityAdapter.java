/*
 * Renders TopicInfoModel activities from BaseHotAdapter's data into recycled rows, using
 * mInflater, mContext and getItem from that base. Views are found once per inflated row and kept
 * in a ViewHolder tag. The picture view shows only when the topic has at least one image. It then
 * loads just the first one, at a size type ImageUrlExtends picks for this context.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

/**
 * 热门活动: title, first picture, poster, time and reply count of each activity.
 */
public class HotActivityAdapter extends BaseHotAdapter {

	public HotActivityAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_hot_activity, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_activityTitle);
			holder.image = (ImageView) convertView.findViewById(R.id.activityImage1);
			holder.person = (TextView) convertView.findViewById(R.id.txt_activity_person);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.replyCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TopicInfoModel model = getItem(position);
		holder.title.setText(model.getTitle());
		holder.person.setText(model.getUserName());
		holder.time.setText(model.getCreateTime());
		holder.replyCount.setText("回复 " + model.getReplyCount());
		// Both branches set visibility because a recycled row may come from a topic with or
		// without pictures, and GONE also removes the picture's space. A null or empty image array
		// hides the picture.
		if (model.getImages() != null && model.getImages().length > 0) {
			holder.image.setVisibility(View.VISIBLE);
			Picasso.with(mContext)
					.load(ImageUrlExtends.getImageUrl(model.getImages()[0],
							ImageUrlExtends.getSuitImageType(mContext)))
					.placeholder(R.drawable.empty_photo).into(holder.image);
		} else {
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView image;
		TextView person;
		TextView time;
		TextView replyCount;
	}
}
