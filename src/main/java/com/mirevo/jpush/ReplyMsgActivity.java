/*
 * Shows a screen whose title comes from a name passed in the launching intent, fills a list
 * through ReplyMsgAdapter, and opens a bottom-anchored comment dialog when a tagged view is
 * clicked. One click listener is shared by the top-right button and the adapter. That listener
 * ignores the top-right button and, for any other view, reads its Integer tag before opening the
 * dialog. Inside the dialog, the submit view stays disabled until the text field holds text. A
 * long press on the voice button toggles a VoiceHelper popup bound to that field.
 */
package com.mirevo.jpush;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirevo.application.BaseLeftBackActivity;
import com.mirevo.application.R;
import com.mirevo.application.adapter.ReplyMsgAdapter;
import com.mirevo.application.common.VoiceHelper;

public class ReplyMsgActivity extends BaseLeftBackActivity {
	private static final String EXTRA_REPLY_NAME = "reply_name";

	private ListView mListView;

	private ReplyMsgAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay_msg);
		// getStringExtra returns null when the extra is missing, and string concatenation then
		// puts "null" into the title.
		String replyName = getIntent().getStringExtra(EXTRA_REPLY_NAME);
		initTop(replyName + "回复了你");
		initView(replyName);
	}

	View.OnClickListener replyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Every other view routed here must carry an Integer tag; a missing or non-Integer tag
			// makes the cast or unboxing throw.
			if (id != R.id.img_common_right_button) {
				int replyID = (Integer) v.getTag();
				showCommentDialog(replyID);

			}

		}
	};

	private void showCommentDialog(int replyID) {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		final View dialogView = getLayoutInflater().inflate(
				R.layout.reply_msg_comment, null);
		dialog.setContentView(dialogView);
		dialog.show();
		// With cancel disabled, the back key and outside touches leave the dialog open, so it
		// closes only through the cancel or submit view.
		dialog.setCancelable(false);
		final Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.BOTTOM;
		// Keeps the keyboard shown and resizes the window so the dialog sits above it.
		params.softInputMode = (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		params.width = getResources().getDisplayMetrics().widthPixels;
		dialog.onWindowAttributesChanged(params);
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		dialog.findViewById(R.id.iv_cancel_comment).setOnClickListener(
				clickListener);
		final View submit = dialog.findViewById(R.id.iv_submit_comment);
		// Submit shares the cancel listener, so pressing it only dismisses the dialog.
		submit.setOnClickListener(clickListener);
		// Submit starts disabled and dimmed to 20% opacity until the field has text.
		submit.setClickable(false);
		submit.setAlpha(0.2f);
		final EditText editComment = (EditText) dialog
				.findViewById(R.id.et_real_comment);
		editComment.requestFocus();
		editComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Submit is enabled while the comment has text.
				if (s.length() > 0) {
					// Re-enables only from the disabled state, so each further keystroke skips
					// resetting the same values.
					if (submit.isClickable() == false) {
						submit.setClickable(true);
						submit.setAlpha(1f);
					}

				} else {
					submit.setClickable(false);
					submit.setAlpha(0.2f);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		dialog.findViewById(R.id.btn_set_mode_voice).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// Each long press builds a new VoiceHelper bound to the comment field.
						VoiceHelper voicehelper = new VoiceHelper(
								v.getContext(), editComment);
						voicehelper.togglePopupWindow(dialogView);
						// Returning false reports the long press as not consumed.
						return false;
					}
				});

	}

	private void initView(String name) {
		mListView = (ListView) findViewById(R.id.lst_reply_msg);
		ImageView rightTop = (ImageView) findViewById(R.id.img_common_right_button);
		rightTop.setOnClickListener(replyClickListener);
		// The adapter receives the same listener, so its views go through the same id check and
		// Integer-tag cast.
		mAdapter = new ReplyMsgAdapter(name, replyClickListener);
		mListView.setAdapter(mAdapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
