/*
 * Hosts a NoteTabFragment under a title bar whose back button finishes the screen.
 */
package com.mirevo.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 我的帖子：标题栏和帖子列表（NoteTabFragment）
 */
public class MyNoteActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mynote);
		((TextView) findViewById(R.id.tv_title)).setText("我的帖子");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing fragment, and adding it again would put a second copy in
		// layout_base.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_base, new NoteTabFragment()).commit();
		}
	}
}
