/*
 * Click callback with two forms: by key and type, or by view and position.
 */
package com.mirevo.application.event;

import android.view.View;

/**
 * 单击接口
 */

public interface OnItemDetailClickListener {

	public void onItemDetailClick(String key, String type);

	public void onItemDetailClick(View view, int position);

}
