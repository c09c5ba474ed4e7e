/*
 * Binds ActivityModel rows from mdata into recycled list items. Each row gets a title, the
 * poster's shop logo, name, group, a friendly time, a comment count and a three-column picture
 * grid. Tapping the icon or the user name opens UserInfoActivity for the poster. Tapping the row
 * or any grid cell opens PostDetailActivity as an ACTIVITY post with its id, title and logo URL.
 * The grid width is measured once and then reused for every later row.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.UserInfoActivity;
import com.mirevo.application.common.Const;
import com.mirevo.application.model.ActivityModel;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

public class AgentsAdapter extends MyBaseAdapter<ActivityModel> {
	/**
	 * Zero until the first grid has been laid out, after which every row's grid adapter gets this
	 * width directly.
	 */
	private int mGridViewWidth;
	
	public AgentsAdapter(Context context)
	{
		super(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.lvitem_agent, parent,false);
        	holder = new ViewHolder(convertView);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
		
        ActivityModel item = mdata.get(position);
        holder.tvTitle.setText(item.getTitle());
        
        // The icon is loaded only for a non-empty URL. Otherwise a recycled row is cleared to the
        // placeholder.
        String imageurl = ImageUrlExtends.getImageUrl(Const.getShopLogo(item.getUserId()), 3);
        if(imageurl.length()>0){
           Picasso.with(mContext)
           .load(imageurl)
           .placeholder(R.drawable.empty_photo)
           .into(holder.ivIcon);
        } else {
           Picasso.with(mContext).cancelRequest(holder.ivIcon);
           holder.ivIcon.setImageResource(R.drawable.empty_photo);
        }
        holder.ivIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// position is captured when the row is bound. Listeners are set again on every
				// bind, so a recycled view always points at its current row.
				gotoUserCardInfo(position);
			}
		});
        holder.tvUserName.setText(item.getUserName());
        holder.tvUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoUserCardInfo(position);
			}
		});
        holder.tvGroupName.setText(item.getGroupName());
        // Shows the last post time when there is one, otherwise the creation time.
        if (item.getLastPostTime() != null) {
			holder.tvTime.setText(FunctionHelper.getFriendlyTime(item.getLastPostTime()));
		} else {
			holder.tvTime.setText(FunctionHelper.getFriendlyTime(item.getCreateTime()));
		}
        holder.tvCommentCount.setText(String.valueOf(item.getCommentCount()));
        
        // images are shown in reverse order
        String[] showImgs = new String[item.getImages().length];
        for(int i=0;i<item.getImages().length;i++){
        	// Index i goes to length-1-i, so images [a, b, c] become [c, b, a].
        	showImgs[item.getImages().length-i-1]=item.getImages()[i];
        }
        
        // A new PicGridViewAdapter is built on each bind, so no pictures carry over from a
        // recycled row.
        populateGridView(holder.gridview,showImgs);
        holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int pos, long id) {
        		// pos is ignored, so every cell opens the same post as the row itself.
        		AgentsAdapter.this.onItemClick(position);
        	}

        });
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemClick(position);
			}
		});
		return convertView;
	}
	
	private void populateGridView(GridView gridView,String[] urls) {
		final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
		gridAdapter.setNumColumns(3);
		gridView.setAdapter(gridAdapter);
		// Before the first layout the grid has no measured width. The data is therefore set in a
		// posted runnable that reads the width afterward, and until it runs the grid shows no
		// pictures.
		if (mGridViewWidth == 0) {
			gridView.post(new Runnable() {
				@Override
				public void run() {
					mGridViewWidth = gridView.getMeasuredWidth();
					gridAdapter.setGridViewWidth(gridView.getMeasuredWidth());
					gridAdapter.setData(urls);
					gridAdapter.notifyDataSetChanged();
				}
			});
		} else {
			gridAdapter.setGridViewWidth(mGridViewWidth);
			gridAdapter.setData(urls);
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	private void gotoUserCardInfo(int position){
		ActivityModel pointModel = mdata.get(position);
		Intent intent = new Intent(mContext,UserInfoActivity.class);
		intent.putExtra("EXTRA_USER_ID", pointModel.getUserId());
		mContext.startActivity(intent);
	}
	
	private void onItemClick(final int position){
		ActivityModel pointModel = mdata.get(position);
    	int tid = pointModel.getId();
    	String title = pointModel.getTitle();
    	String Logo = Const.getShopLogo(pointModel.getUserId());
    	
    	Intent intent = new Intent(mContext, PostDetailActivity.class);
		intent.putExtra("EXTRA_LOGO_URL", Logo);
		intent.putExtra("EXTRA_TID", tid);
		intent.putExtra("EXTRA_POST_TITLE", title);
		intent.putExtra("EXTRA_POST_TYPE",
				Const.PostType.ACTIVITY);
		mContext.startActivity(intent);
	}
	
	/**
	 * Holds one row's child views, looked up once per inflated view and reused through the view
	 * tag.
	 */
	private static class ViewHolder {
		private ImageView ivIcon;
		private TextView tvTitle;
		private TextView tvTime;
		private TextView tvGroupName;
		private TextView tvCommentCount;
		private TextView tvUserName;
		private GridView gridview;
		
		public ViewHolder(View v) {
			ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
			tvTitle = (TextView) v.findViewById(R.id.tv_title);
			tvTime = (TextView) v.findViewById(R.id.tv_time);
			tvGroupName = (TextView) v.findViewById(R.id.tv_group_name);
			tvCommentCount = (TextView) v.findViewById(R.id.tv_comments);
			tvUserName = (TextView) v.findViewById(R.id.tv_user_name);
			gridview = (GridView)v.findViewById(R.id.gv_pics);
		}
	}
}
