/*
 * Makes one PicFragment per url for a ViewPager. Each fragment gets its url and the zoom flag in
 * its arguments bundle, plus a direct reference back to this adapter, through which clicks on its
 * picture reach the listener set with setOnItemClickLitener. getItemPosition answers
 * POSITION_NONE, so notifyDataSetChanged drops and rebuilds every page and the pager shows new
 * urls after setData.
 */
package com.mirevo.application.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirevo.application.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of pictures, one page per url. A tap on a picture goes to the item click listener.
 */
public class SlidePicPagerAdapter extends FragmentStatePagerAdapter {

	private List<String> mUrls = new ArrayList<String>();
	private boolean mPicZoomable;
	private View.OnClickListener mOnItemClickListener;

	public SlidePicPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/** A zoomable picture is shown whole; otherwise it fills its page. */
	public void setPicZoomable(boolean zoomable) {
		mPicZoomable = zoomable;
	}

	public void setData(List<String> urls) {
		// The list is kept, not copied, and notifyDataSetChanged must follow for the pager to
		// rebuild.
		mUrls = urls;
	}

	public void setOnItemClickLitener(View.OnClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		PicFragment fragment = new PicFragment();
		Bundle args = new Bundle();
		args.putString(PicFragment.ARG_URL, mUrls.get(position));
		// The flag is read when a fragment is made, so a later setPicZoomable affects only pages
		// created after it.
		args.putBoolean(PicFragment.ARG_ZOOMABLE, mPicZoomable);
		fragment.setArguments(args);
		// Set as a field because a listener cannot go in a Bundle. A fragment that the system
		// recreates from saved state lacks it, which is why the click handler checks for null.
		fragment.mAdapter = this;
		return fragment;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// new data replaces every page
		return POSITION_NONE;
	}

	public static class PicFragment extends Fragment {
		static final String ARG_URL = "url";
		static final String ARG_ZOOMABLE = "zoomable";
		SlidePicPagerAdapter mAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(getArguments().getBoolean(ARG_ZOOMABLE) ? ImageView.ScaleType.FIT_CENTER
					: ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after the page was built
					// still gets the click.
					if (mAdapter != null && mAdapter.mOnItemClickListener != null)
						mAdapter.mOnItemClickListener.onClick(v);
				}
			});
			Picasso.with(getActivity()).load(getArguments().getString(ARG_URL))
					.placeholder(R.drawable.empty_photo).into(imageView);
			return imageView;
		}
	}
}
