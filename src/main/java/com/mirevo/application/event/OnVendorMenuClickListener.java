/*
 * Callbacks for a row's menu actions, each given the view and position. The rate action also
 * carries a float rate.
 */
package com.mirevo.application.event;

import android.view.View;

public interface OnVendorMenuClickListener {
	void onItemClick(View v, int position);
	void onReceiveAccountClick(View v, int position);
	void onChangeRateClick(View v, int position,float rate);
	void onUnJoinClick(View v, int position);
}
