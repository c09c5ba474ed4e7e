/*
 * Shows the static usage-agreement page with a title bar whose visible left button closes it, and
 * reports pause and resume to StatService.
 */
package com.mirevo.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

/**
 * 货多多的使用协议
 */
public class MirevoAgreeUseActivity extends BaseActivity {
	private TextView tvTitle;
	private Button btnLeft;
	/**
	 * Holds the activity for the anonymous click listener, where this would refer to the listener.
	 */
	private MirevoAgreeUseActivity vThis = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mirevo_agree_use);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		// The left button finishes the activity, returning to whatever screen opened it.
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vThis.finish();
			}
		});
		tvTitle.setText("货多多使用协议");
		btnLeft.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
