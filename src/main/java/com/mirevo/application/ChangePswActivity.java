/*
 * Changes the account's login password. validateInput checks the three fields, and only when every
 * check passes does a Task call AccountAPI.changeLoginPassword off the main thread with the old
 * and new values. The outcome appears in an OK dialog, and on success tapping OK closes the screen
 * and notifies an optional Listener. StatService is told of each pause and resume.
 */
package com.mirevo.application;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
 * 修改密码
 */
public class ChangePswActivity extends Activity implements View.OnClickListener {
	private static final String TAG = ChangePswActivity.class.getSimpleName();
	private Context mContext = ChangePswActivity.this;
	private EditText mEtOldPsw;
	private EditText mEtFirstPsw;
	private EditText mEtSecondPsw;
	private LoadingDialog mDialog;
	/**
	 * Optional callback set through setListener; called only after a successful change.
	 */
	private Listener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_psw);
		initView();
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

	private void initView() {
		mDialog = new LoadingDialog(this);
		initTitleBar();
		mEtOldPsw = (EditText) findViewById(R.id.old_psw);
		mEtFirstPsw = (EditText) findViewById(R.id.first_psw);
		mEtSecondPsw = (EditText) findViewById(R.id.second_psw);

	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("修改密码");

		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_forget_paypsw:
			Intent findPwdIntent = new Intent(mContext, ForgotPwdActivity.class);
			startActivity(findPwdIntent);
			break;

		case R.id.btn_confirm:
			changePsw();
			break;

		case R.id.titlebar_btnLeft: // 返回
			// Hides the soft keyboard before the screen closes.
			ViewHub.hideKeyboard(this);
			finish();
			break;
		}
	}

	private void changePsw() {
		boolean validate = validateInput();
		if (validate) {
			new Task().execute();
		}
	}

	/**
	 * Checks stop at the first failure, which sets an error on that field and focuses it. The
	 * order is empty old, new and confirm, then length under 6 on each, then new and confirm
	 * differing, then new equal to old. Input is trimmed, so " abc123 " counts as six characters,
	 * and old "abc123" with new and confirm "abc123" fails only on the last check.
	 */
	private boolean validateInput() {
		String oldPsw = mEtOldPsw.getText().toString().trim();
		String firstPsw = mEtFirstPsw.getText().toString().trim();
		String secondPsw = mEtSecondPsw.getText().toString().trim();
		String result = null;
		if (TextUtils.isEmpty(oldPsw)) {
			result = "旧密码不能为空";
			setError(mEtOldPsw, result);
			return false;
		}

		if (TextUtils.isEmpty(firstPsw)) {
			result = "新密码不能为空";
			setError(mEtFirstPsw, result);
			return false;
		}

		if (TextUtils.isEmpty(secondPsw)) {
			result = "确认密码不能为空";
			setError(mEtSecondPsw, result);
			return false;
		}

		if (oldPsw.length() < 6) {
			result = "密码长度最少为6位数";
			setError(mEtOldPsw, result);
			return false;
		}

		if (firstPsw.length() < 6) {
			result = "密码长度最少为6位数";
			setError(mEtFirstPsw, result);
			return false;
		}

		if (secondPsw.length() < 6) {
			result = "密码长度最少为6位数";
			setError(mEtSecondPsw, result);
			return false;
		}

		if (!firstPsw.equals(secondPsw)) {
			result = "新密码与确认密码不一致";
			setError(mEtFirstPsw, result);
			return false;
		}

		if (oldPsw.equals(firstPsw)) {
			result = "旧密码与新密码一样";
			setError(mEtFirstPsw, result);
			return false;
		}

		return true;

	}

	private void setError(EditText et, String error) {
		// The message goes inside a black font tag and is rendered through Html.fromHtml.
		et.setError(Html.fromHtml("<font color='black'>" + error + "</font>"));
		et.requestFocus();
	}

	private class Task extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.start("修改中...");
		}

		@Override
		protected Object doInBackground(Void... params) {

			// A null result means success, and any exception becomes an "error:"-prefixed string
			// for onPostExecute.
			Object result = null;
			try {
				// Values are re-read from the fields and trimmed the same way validateInput did.
				String oldPsw = mEtOldPsw.getText().toString().trim();
				String newPsw = mEtFirstPsw.getText().toString().trim();
				AccountAPI.changeLoginPassword(mContext, oldPsw, newPsw);

			} catch (Exception e) {
				result = "error:" + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {

			// Stops the progress dialog before either result dialog is shown.
			if (mDialog.isShowing()) {
				mDialog.stop();
			}

			// check error msg
			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				String error = result.toString().replace("error:", "");
				ViewHub.showOkDialog(mContext, "提示", error, "OK");
			} else {
				ViewHub.showOkDialog(mContext, "提示", "修改密码成功", "OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The screen closes first, then the listener runs with true.
								ChangePswActivity.this.finish();

								if (mListener != null) {
									mListener.onChangePswFinish(true);
								}
							}
						});
			}
		}
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	public interface Listener {
		void onChangePswFinish(boolean change);
	}
}
