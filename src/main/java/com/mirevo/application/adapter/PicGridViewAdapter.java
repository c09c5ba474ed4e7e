/*
 * Turns an array of picture keys into square grid cells. The screen sets the column count and the
 * grid's pixel width, and getView sizes each cell from them. It then asks ImageUrlExtends for a
 * url at the picture type getImageType picks for that size, and loads it with Picasso. Changes to
 * columns, width or data show only on the next getView, so a notifyDataSetChanged must follow
 * them.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mirevo.application.R;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

/**
 * Pictures of a GridView as square cells: each cell is the grid width divided by the number of
 * columns (3 unless set). The picture size asked of the image host follows the cell size.
 */
public class PicGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mData = new String[0];
	private int mNumColumns = 3;
	/**
	 * Stays 0 until setGridViewWidth, which until then makes every cell 0 by 0 px.
	 */
	private int mGridViewWidth;

	public PicGridViewAdapter(Context context) {
		mContext = context;
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
	}

	public void setGridViewWidth(int width) {
		mGridViewWidth = width;
	}

	/**
	 * null leaves the grid empty.
	 */
	public void setData(String[] urls) {
		mData = urls == null ? new String[0] : urls;
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public String getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// instanceof also covers a null convertView, and only a cell made here is reused.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// A 720 px grid with 3 columns gives 240 px cells; a column count of 0 or less uses the
		// full width instead of dividing by zero.
		int size = mNumColumns > 0 ? mGridViewWidth / mNumColumns : mGridViewWidth;
		imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		String url = ImageUrlExtends.getImageUrl(mData[position], getImageType(size));
		// Picasso rejects an empty path, so an empty url gets the placeholder drawable directly.
		if (url.length() == 0) {
			imageView.setImageResource(R.drawable.empty_photo);
		} else {
			Picasso.with(mContext).load(url).placeholder(R.drawable.empty_photo).into(imageView);
		}
		return imageView;
	}

	/**
	 * Cells up to 200 px use the small picture type, up to 300 px the middle one, larger the big
	 * one (types in integers grid_pic_width_*).
	 */
	private int getImageType(int cellSize) {
		Resources res = mContext.getResources();
		// A 240 px cell fails this test and passes the next, taking the mid type.
		if (cellSize <= 200)
			return res.getInteger(R.integer.grid_pic_width_small);
		if (cellSize <= 300)
			return res.getInteger(R.integer.grid_pic_width_mid);
		return res.getInteger(R.integer.grid_pic_width_big);
	}
}
