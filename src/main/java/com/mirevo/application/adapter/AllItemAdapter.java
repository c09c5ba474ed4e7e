/*
 * Binds ShopItemListModel rows into recycled list items. Each row shows the poster, date, an HTML
 * intro whose images are drawable resource ids, a retail price, an agent count, a quoted signature
 * and a picture grid. Intros longer than MAX_LINE lines are collapsed and get a toggle that
 * switches between the expand and collapse labels. Tapping the icon or the name opens
 * UserInfoActivity. Tapping a picture reports the row to the Listener given through setListener.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.UserInfoActivity;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.StringUtils;
import com.mirevo.application.model.ItemShopInfo;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class AllItemAdapter extends MyBaseAdapter<ShopItemListModel> {
	private static final String TAG_COLLAPSE = "收起";
	private static final String TAG_EXPAND = "全文";
	/**
	 * Static, so every instance shares it, and each constructor sets it to 6.
	 */
	private static int MAX_LINE;

	/**
	 * Always two decimals, for example 12.5 becomes "12.50" and 0.3 becomes "0.30".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	private Listener mListener;
	private Resources mResource;
	private Html.ImageGetter imageGetter;
	private int mGridViewWidth;

	public AllItemAdapter(Context context) {
		super(context);
		MAX_LINE = 6;
		mResource = context.getResources();
		// image sources in the intro html are drawable resource ids
		imageGetter = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				try {
					// A non-numeric source throws, the exception is caught, and null is returned.
					// A valid id gets fixed 30 by 30 pixel bounds.
					int rId = Integer.parseInt(source);
					drawable = mResource.getDrawable(rId);
					drawable.setBounds(0, 0, 30, 30);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return drawable;
			}
		};

	}

	private void gotoUserCardInfo(final int position) {
		ShopItemListModel pointModel = mdata.get(position);
		Intent intent = new Intent(mContext, UserInfoActivity.class);
		intent.putExtra("EXTRA_USER_ID", pointModel.getUserID());
		mContext.startActivity(intent);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int count = getCount();
		// With no data there is nothing to bind, so the given view is returned as is.
		if (count == 0) {
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_all_items, parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShopItemListModel listItem = mdata.get(position);
		// Needs at least one ItemShopInfo in the array, otherwise indexing [0] throws.
		ItemShopInfo info = (listItem.getItemShopInfo())[0];

		String intro = listItem.getIntroOrName();
		Spanned introHtml = listItem.getTextHtml(intro, mContext, imageGetter);
		double mirevoPrice = listItem.getPrice();
		double retailPrice = listItem.getRetailPrice();
		String prettyTime = listItem.getShowTime();
		String d_imgcover = Const.getShopLogo(listItem.getUserID());

		String userName = listItem.getUserName();
		int applyStatus = listItem.getApplyStatuID();
		final String[] picsUrl = listItem.getImages();

		holder.mTvUsername.setText(userName);
		holder.mTvDate.setText(prettyTime);
		holder.mTvContents.setText(introHtml);
		// The raw intro text is kept on the view's tag next to its rendered HTML.
		holder.mTvContents.setTag(intro);
		String iconUrl = ImageUrlExtends.getImageUrl(d_imgcover, 1);
		Picasso.with(mContext).load(iconUrl).into(holder.mIvIcon);
		// The supply price is never shown, only the fixed label text.
		holder.mTvSupperPrice.setText("供货价: "
				+ "代理可见");
		holder.mTvRetailPrice.setText("零售价：" + "¥" + df.format(retailPrice));
		holder.MTvAngentcount.setText("代理商 : " + listItem.getAgentsCount());

		// A blank or whitespace-only signature shows nothing, and a signature hi shows as "hi" in
		// double quotes.
		holder.mTvSign
				.setText(StringUtils.isEmptyWithTrim(listItem.getSignature()) ? ""
						: String.format("\"%s\"", listItem.getSignature()));

		final ViewHolder itemHolder = holder;

		// getLineCount is valid only after layout, hence the post. Each bind resets the row to
		// collapsed with the expand label, because a recycled view may still be expanded.
		holder.mTvContents.post(new Runnable() {

			@Override
			public void run() {
				int lineCount = itemHolder.mTvContents.getLineCount();
				boolean isVisible = lineCount > MAX_LINE;
				itemHolder.mTvExpand.setVisibility(isVisible ? View.VISIBLE
						: View.GONE);
				itemHolder.mTvExpand.setText(TAG_EXPAND);
				itemHolder.mTvContents.setMaxLines(MAX_LINE);
			}
		});
		holder.mTvExpand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is read from the toggle's own text. The expand label means the text is
				// collapsed now, so it opens to 100 lines, and the collapse label returns it to
				// MAX_LINE.
				boolean isExpand = itemHolder.mTvExpand.getText().toString()
						.equals(TAG_EXPAND);
				itemHolder.mTvContents.setMaxLines(isExpand ? 100 : MAX_LINE);

				itemHolder.mTvExpand
						.setText(isExpand ? TAG_COLLAPSE : TAG_EXPAND);
			}
		});
		holder.mIvIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoUserCardInfo(position);

			}
		});
		holder.mTvUsername.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoUserCardInfo(position);
			}
		});

		holder.mgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Uses the bound row, not the tapped cell. setListener must have been called
				// before any tap.
				ShopItemListModel item = mdata.get(position);
				mListener.onAllItemClick(item);
			}
		});

		populateGridView(holder.mgrid, picsUrl);
		return convertView;
	}

	private void populateGridView(GridView gridView,final String[] urls) {
		final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
		gridView.setAdapter(gridAdapter);
		// Columns are min(count, 3), so 2 pictures give 2 columns, 5 give 3, and 0 give 0.
		gridView.setNumColumns(urls.length < 3 ? urls.length : 3);
		// Same deferred measuring as in AgentsAdapter. The first width seen is cached for all
		// later rows.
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

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public interface Listener {
		public void onAllItemClick(ShopItemListModel model);
	}

	private static class ViewHolder {

		ImageView mIvIcon;
		TextView mTvUsername;
		TextView mTvSign;
		TextView mTvDate;
		TextView mTvContents;
		TextView mTvSupperPrice;
		TextView mTvRetailPrice;
		GridView mgrid;
		TextView mTvExpand;
		TextView MTvAngentcount;

		public ViewHolder(View v) {
			mIvIcon = (ImageView) v.findViewById(R.id.iv_icon);
			mTvUsername = (TextView) v.findViewById(R.id.tv_username);
			mTvSign = (TextView) v.findViewById(R.id.tv_sign);
			mTvDate = (TextView) v.findViewById(R.id.tv_date);
			mTvContents = (TextView) v.findViewById(R.id.tv_content);
			mTvSupperPrice = (TextView) v.findViewById(R.id.tv_supply_price);
			mTvRetailPrice = (TextView) v.findViewById(R.id.tv_retail_price);
			mgrid = (GridView) v.findViewById(R.id.gv_pics);
			mTvExpand = (TextView) v.findViewById(R.id.tv_expand_content);
			MTvAngentcount = (TextView) v.findViewById(R.id.tv_angentcount);
		}
	}

}
