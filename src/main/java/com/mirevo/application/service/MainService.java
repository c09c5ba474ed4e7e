/*
 * Background service that starts two threads on each start command, and each thread calls
 * AgentAPI.GetItems for page 1 with 20 items. One thread makes a single call with the "0"
 * argument. The other thread makes seven calls in a row with other string arguments. Both threads
 * read the service context from a shared field. onDestroy clears that field and interrupts both
 * threads.
 */
package com.mirevo.application.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.mirevo.application.api.AgentAPI;

public class MainService extends Service {
	private static final String TAG = MainService.class.getName();

	private Context mContext;
	private GetGoodsThread mThread;
	private GetClassDataThread mDataThread;
	private IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so clients that bind get no binder.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		mContext = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		// Each start command makes two new threads, so starting the service again adds more
		// fetches and does not reuse the old ones.
		mThread = new GetGoodsThread();
		mThread.start();

		mDataThread = new GetClassDataThread();
		mDataThread.start();

		// START_STICKY asks the system to recreate the service if it is killed after starting.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		mContext = null;
		try {
			if (mThread != null) {
				mThread.interrupt();
			}
			if (mDataThread != null) {
				mDataThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class GetGoodsThread extends Thread {
		@Override
		public void run() {
			try {
				AgentAPI.GetItems(mContext, true, "0", "0", 1, 20, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class GetClassDataThread extends Thread {
		@Override
		public void run() {
			try {
				// The calls run in this order, and an exception from any one of them skips all the
				// calls after it.
				AgentAPI.GetItems(mContext, true, "1", "0", 1, 20, null);
				AgentAPI.GetItems(mContext, true, "35", "0", 1, 20, null);
				AgentAPI.GetItems(mContext, true, "62", "0", 1, 20, null);
				AgentAPI.GetItems(mContext, true, "79", "0", 1, 20, null);
				AgentAPI.GetItems(mContext, true, "127", "0", 1, 20, null);
				AgentAPI.GetItems(mContext, true, "133", "0", 1, 20, null);
				AgentAPI.GetItems(mContext, true, "101", "0", 1, 20, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class LocalBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	}
}
