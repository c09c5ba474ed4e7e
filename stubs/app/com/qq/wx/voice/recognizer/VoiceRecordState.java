// Stand-in for the WeChat voice recognizer SDK's recording states (com.qq.wx.voice.recognizer):
// the states the app tells apart, plus Recording.
package com.qq.wx.voice.recognizer;

public enum VoiceRecordState {
	Recording, Complete, Canceling, Canceled
}
