/*
 * Binds each GroupModel of the list given to the constructor to a recycled grid tile, through
 * MyBaseAdapter, which keeps that list itself. getView looks up the two views again on every call,
 * since no holder is kept. It then picks the image source by Logo: a non-zero value loads that
 * drawable resource, and zero loads LogoUrl with a placeholder.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.GroupModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 圈子宫格: a tile per group, its logo and name. A tile with a local Logo drawable (the "more"
 * tile) shows that drawable instead of LogoUrl.
 */
public class GroupGridAdapter extends MyBaseAdapter<GroupModel> {

	public GroupGridAdapter(Context context, List<GroupModel> list) {
		super(context);
		// setData keeps this very list, so later changes the caller makes to it show after
		// notifyDataSetChanged; a null list gives an empty grid.
		setData(list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_group_grid, parent, false);
		}
		ImageView cover = (ImageView) convertView.findViewById(R.id.group_item_cover);
		TextView name = (TextView) convertView.findViewById(R.id.group_item_name);
		GroupModel model = getItem(position);
		name.setText(model.getName());
		// Zero marks a tile with no local drawable, as a valid resource id is never 0.
		if (model.getLogo() != 0) {
			Picasso.with(mContext).load(model.getLogo()).into(cover);
		} else {
			Picasso.with(mContext).load(model.getLogoUrl()).placeholder(R.drawable.empty_photo).into(cover);
		}
		return convertView;
	}
}
