/*
 * Registers an account from a phone number and a password. The button checks both fields in order
 * and marks the first empty one; Task then shows the loading dialog and calls
 * AccountAPI.userRegister off the main thread. A null result means success: the phone number is
 * stored as the login account, and LoginActivity is brought forward with FLAG_ACTIVITY_CLEAR_TOP
 * before this screen finishes. Any other result is toasted with its error: prefix removed.
 */
package com.mirevo.application;

import android.content.Context;
import android.content.Intent;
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
import com.mirevo.application.data.SpManager;
import com.mirevo.library.controls.LoadingDialog;

/**
 * 注册：手机号和密码，注册成功后回到登录界面并填好账号
 */
public class UserRegActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext = this;
	private EditText mEtPhoneNo;
	private EditText mEtPassword;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userreg);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("注册");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		mLoadingDialog = new LoadingDialog(this);
		mEtPhoneNo = (EditText) findViewById(R.id.userreg_edtPhoneNo);
		mEtPassword = (EditText) findViewById(R.id.userreg_edtPassword);
		findViewById(R.id.userreg_tvAgreement).setOnClickListener(this);
		findViewById(R.id.userreg_btnUserReg).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.userreg_tvAgreement:
			// The agreement opens in its own screen, and this form stays underneath with its
			// fields kept.
			startActivity(new Intent(mContext, MirevoAgreeUseActivity.class));
			break;
		case R.id.userreg_btnUserReg:
			register();
			break;
		}
	}

	private void register() {
		String phoneNo = mEtPhoneNo.getText().toString().trim();
		// The password is trimmed too, so leading or trailing spaces are never sent.
		String password = mEtPassword.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNo)) {
			ViewHub.setEditError(mEtPhoneNo, "请输入手机号");
		} else if (TextUtils.isEmpty(password)) {
			ViewHub.setEditError(mEtPassword, "请输入密码");
		} else {
			new Task(phoneNo, password).execute();
		}
	}

	private class Task extends AsyncTask<Void, Void, String> {
		private String mPhoneNo;
		private String mPassword;

		public Task(String phoneNo, String password) {
			mPhoneNo = phoneNo;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("注册中...");
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				AccountAPI.userRegister(mContext, mPhoneNo, mPassword);
				// Success carries no message: null is the success signal that onPostExecute
				// checks.
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				// E.g. an exception whose message is "busy" returns "error:busy", which is shown
				// as "busy". A null message yields "error:null" and is shown as "null".
				return "error:" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			mLoadingDialog.stop();
			if (result != null) {
				ViewHub.showLongToast(mContext, result.replace("error:", ""));
				return;
			}
			// 登录界面创建时读取这个账号
			SpManager.setLoginAccount(mContext, mPhoneNo);
			ViewHub.showLongToast(mContext, "注册成功，请登录");
			Intent intent = new Intent(mContext, LoginActivity.class);
			// CLEAR_TOP finishes the screens above an existing LoginActivity in the task, so Back
			// after registering does not return to this form.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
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
