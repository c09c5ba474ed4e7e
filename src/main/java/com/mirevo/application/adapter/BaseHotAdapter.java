/*
 * loadMore only forwards to addDataToTail of MyBaseAdapter, so appending through it behaves
 * exactly like appending directly.
 */
package com.mirevo.application.adapter;

import android.content.Context;

import com.mirevo.application.model.TopicInfoModel;

import java.util.List;

/**
 * Base of the hot lists (posts and activities): pages of TopicInfoModel, the first set with
 * setData, later ones appended with loadMore.
 */
public abstract class BaseHotAdapter extends MyBaseAdapter<TopicInfoModel> {

	public BaseHotAdapter(Context context) {
		super(context);
	}

	public void loadMore(List<TopicInfoModel> list) {
		addDataToTail(list);
	}
}
