/*
 * Shows the guide layout. Its start button opens LoginActivity and finishes this screen, so Back
 * does not return to the guide. onPause and onResume report the page's visits to StatService.
 */
package com.mirevo.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;

/**
 * 引导页：首次使用时显示，开始按钮进入登录
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.guide_btnLogin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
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
