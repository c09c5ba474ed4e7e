/*
 * Supplies a ViewPager with one new FIT_CENTER ImageView per url, which Picasso loads with a
 * placeholder. instantiateItem adds the view to the pager and returns it as the page key, and
 * isViewFromObject matches pages by that identity. destroyItem removes the view again, so no views
 * are recycled between pages.
 */
package com.mirevo.application.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirevo.application.R;
import com.squareup.picasso.Picasso;

/**
 * Pages of large pictures, one per url, each shown whole.
 */
public class ItemImageAdapter extends PagerAdapter {

	private String[] mUrls;

	public ItemImageAdapter(String[] urls) {
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(container.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Picasso.with(container.getContext()).load(mUrls[position])
				.placeholder(R.drawable.empty_photo).into(imageView);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
