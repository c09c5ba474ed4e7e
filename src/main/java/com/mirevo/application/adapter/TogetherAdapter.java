/*
 * Shows TogetherModel entries with a title, a deadline label and the first image loaded by
 * Picasso. refresh replaces the list, and loadMore appends to it, so refresh must be called first
 * while the list is still null. getView parses each end time and shows a past deadline as a
 * month-day date. A future deadline shows the time left as HTML with a red number, built by
 * getLeaveTimeString.
 */
package com.mirevo.application.adapter;

import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirevo.application.NHApplication;
import com.mirevo.application.R;
import com.mirevo.application.model.TogetherModel;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class TogetherAdapter extends BaseAdapter {
	private static final String DATE_FORMAT = "MM-dd";
	private List<TogetherModel> models;
	private SimpleDateFormat mDateFormat;
	/**
	 * One set of layout params shared by every row's image box, built on the first inflate. Its
	 * height is half the screen width, with a 15dp top margin and margin_10 on each side.
	 */
	private LinearLayout.LayoutParams imgParams;

	@Override
	public int getCount() {
		return models == null ? 0 : models.size();
	}

	@Override
	public TogetherModel getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public void loadMore(List<TogetherModel> models) {
		this.models.addAll(models);
		notifyDataSetChanged();
	}

	public void refresh(List<TogetherModel> models) {
		this.models = models;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.lst_together_item, null);
		}
		// A null tag means the view was just inflated, so the holder is built once per view and
		// reused on recycle.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.img_together_item);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.txt_together_time);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.txt_together_info);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.ll_together_item_img);
			if (imgParams == null) {
				int margin10 = parent.getResources().getDimensionPixelSize(
						R.dimen.margin_10);
				imgParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						parent.getResources().getDisplayMetrics().widthPixels / 2);
				imgParams.topMargin = FunctionHelper.dip2px(
						parent.getResources(), 15);
				imgParams.leftMargin = margin10;
				imgParams.rightMargin = margin10;
			}
			holder.layout.setLayoutParams(imgParams);
		}
		TogetherModel model = getItem(position);
		holder.titleView.setText(model.getTitle());
		long endTime = dateToTime(model.getToTime());
		long time = System.currentTimeMillis();
		if (endTime < time) {
			holder.timeView.setText(DateFormat.format(DATE_FORMAT, endTime));
		} else {
			// Milliseconds left are turned into whole minutes, truncated, before being formatted
			// as days, hours or minutes.
			String leaveTime = getLeaveTimeString((int) ((endTime - time) / 1000 / 60));
			holder.timeView.setText(Html.fromHtml(leaveTime));
		}
		if (model.getImages() != null && model.getImages().length > 0) {
			String url = model.getImages()[0];
			url = ImageUrlExtends.getImageUrl(url, ImageUrlExtends
					.getSuitImageType(parent.getContext()));
			Picasso.with(NHApplication.getInstance()).load(url)
					.into(holder.imageView);
		} else {
			Picasso.with(NHApplication.getInstance())
					.load(R.drawable.empty_photo).into(holder.imageView);
		}
		// 以key+value方式记录该项的位置
		convertView.setTag(R.drawable.ic_launcher, position);
		return convertView;
	}

	/**
	 * Under 60 minutes shows minutes. From 1440 minutes up it shows whole days, otherwise whole
	 * hours: leave=150 gives day 0 and hour 2, and leave=3000 gives 2 days.
	 */
	private String getLeaveTimeString(int leave) {
		StringBuffer sb = new StringBuffer();
		if (leave < 60) {
			sb.append("剩");
			sb.append("<font color=\"#C60A1E\">");
			sb.append(leave);
			sb.append("</font>");
			sb.append("分钟");
		} else {
			int day = leave / 60 / 24;
			if (day >= 1) {
				sb.append("剩");
				sb.append("<font color=\"#C60A1E\">");
				sb.append(day);
				sb.append("</font>");
				sb.append("天");
			} else {
				int hour = leave / 60 % 24;
				sb.append("剩");
				sb.append("<font color=\"#C60A1E\">");
				sb.append(hour);
				sb.append("</font>");
				sb.append("小时");
			}
		}
		return sb.toString();
	}

	/**
	 * Parses with hours 1-24 ("kk"), making the format once on first use; unparseable text falls
	 * back to the current time.
	 */
	private long dateToTime(String date) {
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		long time = System.currentTimeMillis();
		try {

			time = mDateFormat.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	static class ViewHolder {
		public TextView timeView;
		public ImageView imageView;
		public LinearLayout layout;
		public TextView titleView;
	}
}
