package com.mirevo.library.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;

/**
 * A small dialog with a turning loading icon and a message (layout loadingdialog).
 */
public class LoadingDialog extends Dialog {

	private ImageView mIcon;
	private TextView mMessage;
	private Animation mAnimation;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
		setContentView(R.layout.loadingdialog);
		mIcon = (ImageView) findViewById(R.id.loadingdialog_loadingicon);
		mMessage = (TextView) findViewById(R.id.loadingdialog_message);
		mAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);
		mAnimation.setInterpolator(new LinearInterpolator());
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	/**
	 * Sets the message and shows the dialog.
	 */
	public void start(String message) {
		setMessage(message);
		show();
	}

	/**
	 * Closes the dialog; the same as dismiss.
	 */
	public void stop() {
		dismiss();
	}

	@Override
	public void show() {
		super.show();
		mIcon.startAnimation(mAnimation);
	}

	@Override
	public void dismiss() {
		mIcon.clearAnimation();
		super.dismiss();
	}
}
