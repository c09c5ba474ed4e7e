/*
 * Drives a voice-to-text session on the recognizer's shared instance and shows its progress in a
 * full-screen popup. The constructor builds the popup, then initialises and starts recognition
 * right away. The listener moves mRecoState through 1 (recording), 2 (waiting for the result) and
 * 3 (canceling) and back to 0. While recording, volume callbacks pick a microphone image; once
 * recording completes, a timer thread posts frame numbers to a handler that cycles waiting images.
 * cancelTask stops that timer and dismisses the popup, and recognized text is appended to the
 * given EditText.
 */
package com.mirevo.application.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mirevo.application.R;
import com.mirevo.library.controls.PopupWindowEx;
import com.qq.wx.voice.recognizer.VoiceRecognizer;
import com.qq.wx.voice.recognizer.VoiceRecognizerListener;
import com.qq.wx.voice.recognizer.VoiceRecognizerResult;
import com.qq.wx.voice.recognizer.VoiceRecognizerResult.Word;
import com.qq.wx.voice.recognizer.VoiceRecordState;

import java.util.Timer;
import java.util.TimerTask;

// 语音帮助类
public class VoiceHelper {

	private final String key = "YOUR_WX_VOICE_APP_KEY";
	private Context mContext;
	private EditText mEdit;
	private Timer frameTimer;
	private TimerTask frameTask;
	/**
	 * State shared by the listener callbacks, the animation and initRecognizerUI: 0 idle, 1
	 * recording, 2 waiting for the result, 3 canceling.
	 */
	private int mRecoState = 0;
	private PopupWindowEx mPop;
	private Button mImgvoiceshow;
	/**
	 * Number of volume images; volume levels are clamped to 0..mMicNum-1.
	 */
	private final int mMicNum = 8;
	/**
	 * Holds the whole text last written to mEdit, including anything the field already held.
	 */
	private String mResult;
	
	public String GetResult(){
		return mResult;
	}

	/**
	 * initview must run before recognition starts because the listener's cancelTask reads mPop.
	 */
	public VoiceHelper(Context context,EditText edit) {
		this.mContext = context;
		this.mEdit = edit;
		initview();
		initRecognizerUI();
	}
	
	/**
	 * Closing here also stops the waiting animation; opening only shows the popup and does not
	 * start recognition.
	 */
	public void togglePopupWindow(View v) {
		if (mPop.isShowing()) {
			cancelTask();
			mPop.dismiss();
		} else {
			mPop.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}

	private void initview() {
		View viewpopclass = LayoutInflater.from(mContext).inflate(
				R.layout.pop_voice, null);

		mPop = new PopupWindowEx(viewpopclass, R.id.grd_class_float,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		mPop.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x50000000);
		mPop.setBackgroundDrawable(dw);
		mPop.setFocusable(true);
		mImgvoiceshow = (Button) viewpopclass.findViewById(R.id.iv_voice);
		// Every touch on the popup's root view is consumed, and lifting the finger dismisses the
		// popup without stopping the recognizer.
		viewpopclass.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mPop.dismiss();
				}
				return true;
			}
		});
		
	}

	private void init() {
		// Listener and silence time are set before init. A non-zero init result only shows a
		// toast; initRecognizerUI still goes on to call start.
		VoiceRecognizer.shareInstance().setSilentTime(1000);
		VoiceRecognizer.shareInstance().setListener(new voiceListener());
		int initResult = VoiceRecognizer.shareInstance().init(mContext, key);

		if (initResult != 0) {
			Toast.makeText(mContext, "初始化失败", Toast.LENGTH_SHORT).show();
		}
	}

	public class voiceListener implements VoiceRecognizerListener {
		@Override
		public void onGetVoiceRecordState(VoiceRecordState voicerecordstate) {
			// Complete means recording ended, so volume images stop (they need state 1) and the
			// waiting animation starts.
			if (voicerecordstate == VoiceRecordState.Complete) {
				mRecoState = 2;
				startTask();
			} else if (voicerecordstate == VoiceRecordState.Canceling) {
				mRecoState = 3;
			} else if (voicerecordstate == VoiceRecordState.Canceled) {
				cancelTask();
				mRecoState = 0;
			}
		}

		@Override
		public void onGetResult(VoiceRecognizerResult arg0) {
			cancelTask();
			StringBuilder results = new StringBuilder();
			if (arg0 != null) {
				if (arg0.words != null) {
					int wordSize = arg0.words.size();
					for (int j = 0; j < wordSize; j++) {
						Word word = arg0.words.get(j);
						if (word != null) {
							if (word.text != null) {
								// Spaces are stripped from each word, e.g. words "a b" and "c"
								// give "abc".
								results.append(word.text.replace(" ",""));
							}
						}
					}
				}
			}
			// A result with no words adds nothing.
			mResult = results.toString();
			
			// New text goes after existing text: with "hi" already in the field, the example above
			// becomes "hiabc".
			if(mEdit.length() > 0)
			{
				mResult = mEdit.getText().toString() +  mResult;
			}
			mEdit.setText(mResult);
			
			mRecoState = 0;
		}

		@Override
		public void onGetError(int arg0) {
			// Error 2, or any error while waiting for the result, stops the animation and closes the
			// popup. Every error returns to idle.
			if (2 == arg0 || 2 == mRecoState)
			{
				cancelTask();
			}
			mRecoState = 0;
		}

		@Override
		public void onVolumeChanged(int v) {
			// Clamping maps out-of-range volumes to the ends: -3 shows recog001 and 12 shows
			// recog008.
			int vol = v;
			if (vol < 0)
				vol = 0;
			if (vol >= mMicNum)
				vol = mMicNum - 1;

			// Images change only while recording, so late volume callbacks cannot overwrite the
			// waiting animation.
			if (mImgvoiceshow != null && 1 == mRecoState) {
				switch (vol) {
				case 0:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog001);
					break;
				case 1:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog002);
					break;
				case 2:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog003);
					break;
				case 3:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog004);
					break;
				case 4:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog005);
					break;
				case 5:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog006);
					break;
				case 6:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog007);
					break;
				case 7:
					mImgvoiceshow.setBackgroundResource(R.drawable.recog008);
					break;
				default:
					mImgvoiceshow.setBackgroundResource(R.drawable.recogstart);
					break;
				}
			}

		}
	}

	/**
	 * The handler is built during construction, so it runs on the constructing thread's looper;
	 * the timer thread posts frame numbers here so the image changes on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait001);
				break;
			case 1:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait002);
				break;
			case 2:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait003);
				break;
			case 3:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait004);
				break;
			case 4:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait005);
				break;
			case 5:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait006);
				break;
			case 6:
				mImgvoiceshow.setBackgroundResource(R.drawable.recowait007);
				break;
			default:
				mImgvoiceshow.setBackgroundResource(R.drawable.recogstart);
				break;
			}
			return false;
		}
	});

	private void startTask() {
		// A fresh Timer is made each time because cancelTask cancels the previous one, and a
		// cancelled Timer cannot schedule again.
		frameTimer = new Timer(false);
		frameTask = new TimerTask() {
			int btnIndex = 0;

			@Override
			public void run() {
					// Frames 0..7 repeat every 800 ms after a 200 ms delay; frame 7 shows
					// recogstart, so each cycle is seven waiting images then the start image.
					int index = (btnIndex++) % 8;
					Message message = new Message();
					message.what = index;
					handler.sendMessage(message);
			}
		};
		frameTimer.schedule(frameTask, 200, 100);
	}

	private void cancelTask() {
		if (frameTask != null) {
			frameTask.cancel();
		}
		if (frameTimer != null) {
			frameTimer.cancel();
		}
		if (mPop.isShowing()) {
			mPop.dismiss();
		}
	}

	public void OnStop() {
		VoiceRecognizer.shareInstance().stop();
	}

	/**
	 * Maps the recognizer's start code to 0 on success and -1 on any failure.
	 */
	public int Onstart() {
		if ((VoiceRecognizer.shareInstance().start()) == 0) {
			return 0;
		}
		return -1;
	}

	/**
	 * Acts as a toggle: idle starts a session and sets recording only if start succeeded,
	 * recording stops it, and states 2 and 3 are ignored.
	 */
	public void initRecognizerUI() {
		if (mRecoState == 0) {
			init();
			if (Onstart() == 0) {
				mRecoState = 1;
			}
		} else if (mRecoState == 1) {
			OnStop();
		}
	}
}
