// Stand-in for the WeChat voice recognizer SDK's listener (com.qq.wx.voice.recognizer): only the
// members the app implements.
package com.qq.wx.voice.recognizer;

public interface VoiceRecognizerListener {
	void onGetVoiceRecordState(VoiceRecordState state);

	void onGetResult(VoiceRecognizerResult result);

	void onGetError(int errorCode);

	void onVolumeChanged(int volume);
}
