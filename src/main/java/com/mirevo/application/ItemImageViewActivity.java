/*
 * Shows a set of image URLs in a swipeable pager, starting at an optional page index and closing
 * when the pager is clicked. A single URL under the SubmitActivityAndTopicActivity image_url extra
 * takes precedence over the SHOW_IMAGE_URLS array, and with neither the activity finishes at once.
 * Page visits are reported to Baidu StatService on pause and resume.
 */
package com.mirevo.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.baidu.mobstat.StatService;
import com.mirevo.application.adapter.ItemImageAdapter;
import com.mirevo.log.Logger;

/**
 * 大图显示
 * 
 * 
 */
public class ItemImageViewActivity extends BaseActivity {

	public static final String SHOW_IMAGE_URLS = "image_urls";
	public static final String SHOW_IMAGE_INDEX = "index";

	private ViewPager imagePager;
	private String[] imgUrls;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itemimage_view);
		initView();
		initData();
	}

	private void initView() {
		imagePager = (ViewPager) findViewById(R.id.itemimage_pager);
		progressBar = (ProgressBar) findViewById(R.id.itemimage_image_progressBar);
		imagePager.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ItemImageViewActivity.this.finish();

			}
		});
	}

	private void initData() {
		Intent intent = getIntent();
		String imgUrl = intent
				.getStringExtra("com.mirevo.application.SubmitActivityAndTopicActivity.image_url");
		Logger.e("item img = " + imgUrl);
		// An empty or missing single URL falls back to the array; a present one is wrapped in a
		// one-element array, so the adapter always gets an array.
		if (!TextUtils.isEmpty(imgUrl)) {
			imgUrls = new String[] { imgUrl };
		} else {
			imgUrls = intent.getStringArrayExtra(SHOW_IMAGE_URLS);
		}

		if (imgUrls == null)
			finish();
		else {
			int index = intent.getIntExtra(SHOW_IMAGE_INDEX, 0);
			imagePager.setAdapter(new ItemImageAdapter(imgUrls));
			// Index 0 is the pager's default page, so only a later index is applied, and it is
			// applied without a scroll animation.
			if (index > 0) {
				imagePager.setCurrentItem(index, false);
			}
		}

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
