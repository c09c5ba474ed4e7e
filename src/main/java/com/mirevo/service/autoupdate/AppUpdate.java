/*
 * Runs a self-update check in an AsyncTask: it downloads the version JSON, parses it with the
 * supplied parser, compares its version name with the installed versionName, and downloads a newer
 * APK into the external cache. The result comes back on the main thread. There it opens the
 * installer at once, waits in mPendingApk until callOnResume, or becomes a toast. mResumed and
 * mPendingApk are touched only from callOnResume, callOnPause and onPostExecute, all on the main
 * thread.
 */
package com.mirevo.service.autoupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.mirevo.service.autoupdate.internal.SimpleJSONParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The update of one screen: reads the version the update host announces and, when it is newer
 * than the installed one, downloads the APK and hands it to the package installer. The screen
 * calls callOnResume/callOnPause from its own; an APK that arrives while it is paused is handed
 * over when it resumes.
 */
public class AppUpdate {
	private static final String TAG = "AppUpdate";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private Context mContext;
	private boolean mResumed;
	/**
	 * Holds at most one APK. A second download that finishes while the screen is paused replaces
	 * the first.
	 */
	private File mPendingApk;

	AppUpdate(Context context) {
		mContext = context;
	}

	public void callOnResume() {
		mResumed = true;
		if (mPendingApk != null) {
			File apk = mPendingApk;
			// Cleared before install, so a later resume does not start the installer a second
			// time.
			mPendingApk = null;
			install(apk);
		}
	}

	public void callOnPause() {
		mResumed = false;
	}

	public void checkAndUpdateDirectly(String url, SimpleJSONParser parser) {
		// Each call starts its own task, and nothing here stops two checks from running together.
		new UpdateTask(parser).execute(url);
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), APK_TYPE);
		// NEW_TASK lets startActivity work when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Compares dotted version names number by number, e.g. 2.0.150601 is newer than 2.0.150325.
	 */
	private static boolean isNewer(String server, String local) {
		String[] s = server.split("\\.");
		String[] l = local.split("\\.");
		// Missing trailing parts count as 0, so 2.0 against 2.0.0 gives false. A part that is not
		// a number throws NumberFormatException, which doInBackground turns into an error result.
		for (int i = 0; i < Math.max(s.length, l.length); i++) {
			long a = i < s.length ? Long.parseLong(s[i].trim()) : 0;
			long b = i < l.length ? Long.parseLong(l[i].trim()) : 0;
			if (a != b) {
				return a > b;
			}
		}
		return false;
	}

	private static InputStream open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		// Any final status other than 200 becomes an exception whose message holds the code and
		// the URL.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			// Both streams are closed even when reading or writing fails, so each call takes
			// freshly opened streams that are not reused.
			in.close();
			out.close();
		}
	}

	/**
	 * Its result is the downloaded APK, null when the installed version is the latest, or an
	 * "error:" message.
	 */
	private class UpdateTask extends AsyncTask<String, Void, Object> {
		private SimpleJSONParser mParser;

		UpdateTask(SimpleJSONParser parser) {
			mParser = parser;
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(mContext, "正在检查新版本...", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				ByteArrayOutputStream json = new ByteArrayOutputStream();
				copy(open(params[0]), json);
				// The body is decoded as UTF-8 whatever charset the server declares.
				SimpleJSONParser.Version version = mParser.parse(json.toString("UTF-8"));
				String local = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0).versionName;
				if (!isNewer(version.name, local)) {
					return null;
				}
				// The file is named after the last path segment of the APK URL, so ".../x.apk" is
				// saved as x.apk in the cache and overwrites an older download with that name.
				String name = version.url.substring(version.url.lastIndexOf('/') + 1);
				File apk = new File(mContext.getExternalCacheDir(), name);
				copy(open(version.url), new FileOutputStream(apk));
				return apk;
			} catch (Exception e) {
				Log.e(TAG, "更新失败", e);
				// The "error:" prefix marks the result as a failure for onPostExecute. An
				// exception without a message gives "error:null".
				return "error:" + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof File) {
				// Only a resumed screen starts the installer; otherwise the file waits for
				// callOnResume.
				if (mResumed) {
					install((File) result);
				} else {
					mPendingApk = (File) result;
				}
			} else if (result == null) {
				Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_LONG).show();
			} else {
				// Removes the marker so the toast shows only the exception's message.
				Toast.makeText(mContext, "下载失败：" + ((String) result).replace("error:", ""),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
