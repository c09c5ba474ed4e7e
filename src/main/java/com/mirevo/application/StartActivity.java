/*
 * Splash screen that chooses where the app opens and preloads class and style data. One thread
 * waits half a second and runs forward. forward picks the guide on first use, the main screen when
 * a stored cookie exists, or login otherwise, then posts that choice to myHandler so the next
 * activity starts on the main thread. A second thread fetches the class and style list and saves
 * it locally only when the local table is empty.
 */
package com.mirevo.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Debug;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.ClassModel;
import com.mirevo.application.service.MainService;
import com.mirevo.library.utils.TimeUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

public class StartActivity extends BaseActivity {

	private static final String	TAG				= "StartActivity";

	private static final int	STATE_GUIDE		= 1;
	private static final int	STATE_LOGIN		= 2;
	private static final int	STATE_MAIN		= 3;

	private StartActivity mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		Debug.init();
		// The 500 ms sleep in myRunnable keeps the splash layout on screen before forwarding.
		Thread loadThread = new Thread(myRunnable);
		loadThread.start();

		//应用启动时自动加载所有class和style
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<ClassModel> data = null;
				try {
					data = AgentAPI.getItemSysParentClassAndStyle(mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(data != null){
					ClassAndStyleDao dao = new ClassAndStyleDao(mContext) ;
					// Existing local rows are never overwritten. A failed fetch leaves data null,
					// so nothing is written.
					if(dao.getAllClass().size() == 0){
						dao.saveAll(data);
					}
				} 
			}
		}).start();
	}
	
	/**
	 * 清除缓存
	 * 
	 */
	private void clearCache(){
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Runs after a ten-second sleep. It deletes every file in the cache directory that was
		// last modified more than five days ago.
		File[] cacheFiles = CacheDirUtil.getCacheDir(NHApplication.getInstance(), "cache").listFiles();			
		if(cacheFiles != null){

			long time = System.currentTimeMillis();
			// Five days in milliseconds: 1000*60*60*24*5 = 432,000,000, which fits in an int.
			int leaveTime = 1000*60*60*24*5;
			for(File f:cacheFiles){
				if(time - f.lastModified() > leaveTime){
					f.delete();
				}
			} 
		}
	}

	private void forward() {
		int state = 0;

		boolean isFirst = SpManager.isFirstUseApp(mContext);
		if (isFirst) {
			Log.i(TAG, "进入引导界面");
			state = STATE_GUIDE;
		} else {
			String cookie = SpManager.getCookie(mContext);
			if (!TextUtils.isEmpty(cookie)) {
				state = STATE_MAIN;
			} else {
				Log.i(TAG, "进入登录界面");
				state = STATE_LOGIN;
			}
		}

		switch (state) {
		case STATE_GUIDE:
			// forward runs on the loader thread, so it sends its choice to the main-thread handler
			// instead of starting activities itself.
			myHandler.obtainMessage(STATE_GUIDE).sendToTarget();
			break;
		case STATE_LOGIN:
			myHandler.obtainMessage(STATE_LOGIN).sendToTarget();
			break;
		case STATE_MAIN:
			myHandler.obtainMessage(STATE_MAIN).sendToTarget();
			break;
		}
	}

	private Runnable myRunnable = new Runnable() {

		public void run() {
			try {
				Thread.sleep(500);
				forward();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATE_GUIDE:
				toGuide();
				break;
			case STATE_LOGIN:
				toLogin();
				break;
			case STATE_MAIN:
				autoLogin();
				break;
			}
		}
	};

	private void toGuide() {
		// Clearing the first-use flag and recording the time before leaving means forward picks
		// the guide only once.
		SpManager.setIsFirstUseApp(mContext, false);
		SpManager.setFirstUseTime(mContext, TimeUtils.dateToTimeStamp(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		toOtherActivity(GuideActivity.class);
	}

	private void toLogin() {
		toOtherActivity(LoginActivity.class);
	}

	private void autoLogin() {
		startService(new Intent(mContext, MainService.class));
		toOtherActivity(MainActivity.class);
	}

	private void toOtherActivity(Class<?> clazz) {
		Intent intent = new Intent(mContext, clazz);
		startActivity(intent);
		// Finishing removes the splash, so Back does not return to it.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports pause and resume to the statistics service.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
