/*
 * Base for list adapters that keep their rows in mdata and inflate with the mInflater made from
 * the constructor's context; subclasses supply getView. setData swaps the whole list, while
 * addDataToHead and addDataToTail grow it in place. None of these call notifyDataSetChanged, so
 * the caller must call it after changing data.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over mdata. setData keeps the list it is given (not a copy), so a caller holding
 * that list sees the adds made here.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * Starts empty so getCount and getLastItem work before any setData.
	 */
	protected List<T> mdata = new ArrayList<T>();

	public MyBaseAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * null leaves the adapter empty.
	 */
	public void setData(List<T> data) {
		mdata = data == null ? new ArrayList<T>() : data;
	}

	public List<T> getData() {
		return mdata;
	}

	public void addDataToHead(List<T> data) {
		// Inserts the batch, in its own order, before the old items: [a, b] plus head [x, y] gives
		// [x, y, a, b].
		mdata.addAll(0, data);
	}

	public void addDataToTail(List<T> data) {
		mdata.addAll(data);
	}

	/**
	 * The last item, or null when empty.
	 */
	public T getLastItem() {
		return mdata.isEmpty() ? null : mdata.get(mdata.size() - 1);
	}

	@Override
	public int getCount() {
		return mdata.size();
	}

	@Override
	public T getItem(int position) {
		return mdata.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
