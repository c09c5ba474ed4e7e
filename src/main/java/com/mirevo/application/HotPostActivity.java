/*
 * Hosts HotPostsFragment under a 精华帖 title bar; the back arrow finishes the activity with a slide
 * animation.
 */
package com.mirevo.application;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/***
 * 精华帖页面，内容由 HotPostsFragment 显示
 */
public class HotPostActivity extends BaseFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotpost);
		initView();

	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("精华帖");
		findViewById(R.id.top_left_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		// A new fragment replaces whatever fl_hot_post_parent holds, and the title view is passed
		// to its setTitleTap.
		HotPostsFragment hotPostsFragment = new HotPostsFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_hot_post_parent, hotPostsFragment).commit();
		hotPostsFragment.setTitleTap(findViewById(R.id.title));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
