package com.mirevo.application.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.mirevo.application.R;
import com.mirevo.application.api.CloudAPI;
import com.mirevo.application.model.VersionInfoModel;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.internal.SimpleJSONParser;

import java.text.MessageFormat;

/**
 * Asks the server for the latest version and, when it differs from the installed one, offers the
 * update, whose button hands over to AppUpdate. showLoading shows the loading dialog while asking;
 * showNoUpdate also tells the user when there is nothing new or the check failed (MainActivity's
 * silent check at start passes false for both).
 */
public class CheckUpdateTask extends AsyncTask<Void, Void, Object> {
	private static final String TAG = "CheckUpdateTask";
	private static final String VERSION_URL = "http://update.example/app_version.asmx/getAndroidVersion";

	private Context mContext;
	private AppUpdate mAppUpdate;
	private boolean mShowLoading;
	private boolean mShowNoUpdate;
	private LoadingDialog mLoadingDialog;

	public CheckUpdateTask(Context context, AppUpdate appUpdate, boolean showLoading, boolean showNoUpdate) {
		mContext = context;
		mAppUpdate = appUpdate;
		mShowLoading = showLoading;
		mShowNoUpdate = showNoUpdate;
	}

	@Override
	protected void onPreExecute() {
		if (mShowLoading) {
			mLoadingDialog = new LoadingDialog(mContext);
			mLoadingDialog.start(mContext.getString(R.string.me_check_app_update_loading));
		}
	}

	@Override
	protected Object doInBackground(Void... params) {
		Object result = null;
		try {
			result = CloudAPI.checkAppUpdate(mContext);
			if (result == null) {
				result = "无法获取最新版程序信息";
			}
		} catch (Exception ex) {
			Log.e(TAG, "无法获取最新版程序信息");
			ex.printStackTrace();
			result = ex.getMessage() == null ? "" : ex.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mLoadingDialog != null) {
			mLoadingDialog.stop();
		}
		if (result instanceof VersionInfoModel) {
			String version_server = ((VersionInfoModel) result).getVersion();
			String version_local = FunctionHelper.GetAppVersion(mContext);
			if (!version_local.equals(version_server)) {
				String msg = MessageFormat.format(mContext.getString(R.string.dialog_msg_update),
						version_server, version_local);
				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setTitle(R.string.latest_version_title)
						.setMessage(msg).setPositiveButton(R.string.ignore, null)
						.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mAppUpdate.checkAndUpdateDirectly(VERSION_URL, new SimpleJSONParser());
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else if (mShowNoUpdate) {
				new AlertDialog.Builder(mContext).setTitle(R.string.dialog_title_update)
						.setMessage(R.string.dialog_msg_no_update)
						.setPositiveButton("确定", null).show();
			}
		} else if (mShowNoUpdate) {
			Toast.makeText(mContext, result.toString(), Toast.LENGTH_LONG).show();
		}
	}
}
