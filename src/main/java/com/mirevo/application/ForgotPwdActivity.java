/*
 * Asks the server to reset the password for a phone number and shows its reply. The number is
 * prefilled from the LoginActivity.PHONENO extra. The reset button checks that it is non-empty,
 * then Task shows the loading dialog and calls AccountAPI.findPassword off the main thread. Back
 * on the main thread it either toasts the error or toasts the server's message and closes the
 * screen.
 */
package com.mirevo.application;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.common.ViewHub;
import com.mirevo.library.controls.LoadingDialog;

/**
 * 找回密码：服务器重置密码并以短信发送新密码
 */
public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext = this;
	private EditText mEtPhoneNo;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpwd);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("找回密码");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		mLoadingDialog = new LoadingDialog(this);
		mEtPhoneNo = (EditText) findViewById(R.id.forgotpwd_edtPhoneNo);
		mEtPhoneNo.setText(getIntent().getStringExtra(LoginActivity.PHONENO));
		findViewById(R.id.forgotpwd_btnResetPwd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.forgotpwd_btnResetPwd:
			// The number is trimmed, so a number of only spaces counts as empty and gets a field
			// error instead of being sent.
			String phoneNo = mEtPhoneNo.getText().toString().trim();
			if (TextUtils.isEmpty(phoneNo)) {
				ViewHub.setEditError(mEtPhoneNo, "请输入手机号");
			} else {
				new Task(phoneNo).execute();
			}
			break;
		}
	}

	private class Task extends AsyncTask<Void, Void, String> {
		private String mPhoneNo;

		public Task(String phoneNo) {
			mPhoneNo = phoneNo;
		}

		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("提交中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				return AccountAPI.findPassword(mContext, mPhoneNo);
			} catch (Exception e) {
				e.printStackTrace();
				// Failures come back as a string starting with error:, and onPostExecute tells
				// them from the server's message by that prefix; e.g. a failure whose message is
				// "timeout" returns "error:timeout" and is shown as "timeout".
				return "error:" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is stopped before either branch, so it never stays up after the request
			// ends.
			mLoadingDialog.stop();
			if (result.startsWith("error:")) {
				ViewHub.showLongToast(mContext, result.replace("error:", ""));
			} else {
				// 服务器的提示：新密码已通过短信发出
				ViewHub.showLongToast(mContext, result);
				finish();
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
