/*
 * Signs a user in with a phone number and password. onCreate clears the stored cookie and prefills
 * the last saved account. login() checks both fields, then runs a LOGIN Task that calls
 * AccountAPI.userLogin off the UI thread. On success the account is saved, MainService is started
 * and MainActivity opens as a fresh task; on failure the exception message is shown as a toast.
 */
package com.mirevo.application;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.service.MainService;
import com.mirevo.library.controls.LoadingDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEtUserName;
	private EditText mEtPsw;
	private Context mContext = this;
	private LoadingDialog mLoadingDialog;
	/**
	 * Intent extra key that carries the entered account to ForgotPwdActivity.
	 */
	public static final String PHONENO = "com.mirevo.bw.b.LoginActivity.phoneNo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		SpManager.clearCookie();
		initView();
	}

	private void initView() {
		initTitleBar();
		mLoadingDialog = new LoadingDialog(this);
		mEtPsw = (EditText) findViewById(R.id.et_psw);
		mEtUserName = (EditText) findViewById(R.id.et_user_name);
		mEtUserName.setText(SpManager.getLoginAccount(this));
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_forget_psw).setOnClickListener(this);
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.title).findViewById(R.id.tv_title))
				.setText("登录");
	}

	@Override
	public void onClick(View v) {
		Intent findPwdIntent;

		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_forget_psw:

			findPwdIntent = new Intent(mContext, ForgotPwdActivity.class);
			// Passes the trimmed account text along, even when it is empty.
			findPwdIntent.putExtra(PHONENO, mEtUserName.getText().toString()
					.trim());
			startActivity(findPwdIntent);
			break;
		case R.id.tv_register:
			Intent regIntent = new Intent(mContext, UserRegActivity.class);
			startActivity(regIntent);
			break;

		default:
			break;
		}
	}

	private void login() {
		String phoneNo = mEtUserName.getText().toString().trim();
		String password = mEtPsw.getText().toString().trim();
		// The account is checked before the password, so with both empty only the account field
		// shows an error and no Task starts.
		if (TextUtils.isEmpty(phoneNo)) {
			ViewHub.setEditError(mEtUserName, "请输入账号");
		} else if (TextUtils.isEmpty(password)) {
			ViewHub.setEditError(mEtPsw, "请输入密码");
		} else {
			new Task(Step.LOGIN).execute();
		}
	}

	private enum Step {
		LOGIN, LOADDATA
	}

	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			switch (mStep) {
				case LOGIN :
					mLoadingDialog.show();
					mLoadingDialog.setMessage("登录中...");
					break;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				switch (mStep) {
					case LOGIN :
						// Reads the fields again instead of reusing the values login() checked;
						// both are trimmed the same way.
						String phoneNo = mEtUserName.getText().toString()
								.trim();
						String password = mEtPsw.getText().toString().trim();
						AccountAPI.userLogin(mContext, phoneNo, password);
						break;
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				// An exception with message "wrong password" returns "error:wrong password", and
				// onPostExecute shows just "wrong password".
				return "error:" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The dialog is stopped before either branch, so it closes on failure as well as on
			// success.
			if (mLoadingDialog.isShowing())
				mLoadingDialog.stop();
			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				ViewHub.showLongToast(mContext, ((String) result).replace(
						"error:", ""));
			} else {
				switch (mStep) {
					case LOGIN :
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
						// Stores the untrimmed account text, which initView later prefills.
						SpManager.setLoginAccount(mContext, mEtUserName
								.getText().toString());
						startService(new Intent(mContext, MainService.class));
						Intent intent = new Intent(mContext, MainActivity.class);
						// NEW_TASK together with CLEAR_TASK discards the existing task's
						// activities, so Back from MainActivity does not return to this login
						// screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						break;
				}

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
