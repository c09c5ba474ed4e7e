/*
 * Sets up the shared title bar for subclasses: initTop writes the title into top_title and makes
 * top_left_back finish the screen, so the layout set before the call must contain both views.
 */
package com.mirevo.application;

import android.view.View;
import android.widget.TextView;

/**
 * A screen whose layout includes the title bar common_left_back_top: a title (top_title) and a
 * back button on the left (top_left_back).
 */
public class BaseLeftBackActivity extends BaseActivity {

	/**
	 * Shows the title and makes the back button finish the screen. Call after setContentView.
	 */
	protected void initTop(String title) {
		((TextView) findViewById(R.id.top_title)).setText(title);
		findViewById(R.id.top_left_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
