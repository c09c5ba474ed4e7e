/*
 * Single callback that passes the clicked view and its position.
 */
package com.mirevo.application.event;

import android.view.View;

public interface OnRightItemClickListener {
	void onRightItemClick(View v, int position);
}
