// Stand-in for the WeChat voice recognizer SDK (com.qq.wx.voice.recognizer), which cannot be had
// here: only the members the app calls. It records nothing and recognizes nothing: start() reports
// recording, stop() reports Complete and then an empty result.
package com.qq.wx.voice.recognizer;

import android.content.Context;

public class VoiceRecognizer {
	private static final VoiceRecognizer instance = new VoiceRecognizer();

	private VoiceRecognizerListener listener;
	private int silentTime;
	private boolean recording;

	public static VoiceRecognizer shareInstance() {
		return instance;
	}

	public void setSilentTime(int millis) {
		silentTime = millis;
	}

	public void setListener(VoiceRecognizerListener listener) {
		this.listener = listener;
	}

	/** 0 means ready. */
	public int init(Context context, String appKey) {
		return 0;
	}

	/** 0 means recording started. */
	public int start() {
		// Only sets the flag and reports Recording; the SDK's start begins capturing sound from
		// the microphone.
		recording = true;
		if (listener != null) {
			listener.onGetVoiceRecordState(VoiceRecordState.Recording);
		}
		return 0;
	}

	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		if (listener != null) {
			listener.onGetVoiceRecordState(VoiceRecordState.Complete);
			listener.onGetResult(new VoiceRecognizerResult());
		}
	}
}
