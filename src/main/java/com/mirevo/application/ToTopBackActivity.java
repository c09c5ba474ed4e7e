/*
 * Lets list screens jump to the top by tapping the title and hide the keyboard when the list is
 * touched. The subclass must assign mListView before it calls setListTouchListener; setTitleTap
 * checks for null only when the tap happens.
 */
package com.mirevo.application;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mirevo.application.common.ViewHub;

/**
 * A back-button screen with one list (mListView, set by the subclass) whose title bar takes the
 * list back to its top.
 */
public class ToTopBackActivity extends BaseLeftBackActivity {

	protected ListView mListView;

	/**
	 * A tap on the title view scrolls mListView to its first row.
	 */
	protected void setTitleTap(View title) {
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListView != null)
					mListView.setSelection(0);
			}
		});
	}

	/**
	 * A touch on mListView hides the soft keyboard; the touch still reaches the list.
	 */
	protected void setListTouchListener() {
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch of a gesture hides the keyboard; the move events that
				// follow do not.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					ViewHub.hideKeyboard(ToTopBackActivity.this);
				return false;
			}
		});
	}
}
