/*
 * Lists ReplyMsgModel entries from mList in recycled rows held by a ViewHolder tag, and every
 * row's title is the sender name given to the constructor. The screen's single listener goes onto
 * a row's reply button only when the row is inflated. Each bind rewrites the button's tag, so the
 * listener learns which reply was tapped by reading the clicked view's tag.
 */
package com.mirevo.application.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.ReplyMsgModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies that one sender (name) made to the user's posts. Each row's reply button carries the
 * reply's id as its tag and goes to the listener the screen gives.
 */
public class ReplyMsgAdapter extends BaseAdapter {
	private String mName;
	private View.OnClickListener mReplyListener;
	private List<ReplyMsgModel> mList = new ArrayList<ReplyMsgModel>();

	public ReplyMsgAdapter(String name, View.OnClickListener replyListener) {
		this.mName = name;
		this.mReplyListener = replyListener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ReplyMsgModel getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflates with the parent's context, as the adapter keeps no Context of its own.
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_reply_msg, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.txt_reply_item_title);
			holder.reply = (TextView) convertView.findViewById(R.id.txt_reply_item_reply);
			holder.post = (TextView) convertView.findViewById(R.id.txt_reply_item_post);
			holder.time = (TextView) convertView.findViewById(R.id.txt_reply_item_time);
			holder.replyBtn = convertView.findViewById(R.id.txt_reply_reply);
			// Set once per inflated row; the listener is shared, so attaching it again on rebinds
			// would change nothing.
			holder.replyBtn.setOnClickListener(mReplyListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every text and the button tag are rewritten below, so nothing from a recycled row's
		// earlier reply remains.
		ReplyMsgModel model = getItem(position);
		holder.title.setText(mName);
		holder.reply.setText(model.getReplyContent());
		holder.post.setText(model.getPostSimple());
		holder.time.setText(model.getReplyTime());
		// 回复按钮记录回复的id
		holder.replyBtn.setTag(model.getId());
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView reply;
		TextView post;
		TextView time;
		View replyBtn;
	}
}
