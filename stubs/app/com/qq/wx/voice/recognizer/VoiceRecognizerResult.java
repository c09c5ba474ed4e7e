// Stand-in for the WeChat voice recognizer SDK's result (com.qq.wx.voice.recognizer): the
// recognized words, each with its text. The stand-in recognizer always gives an empty list.
package com.qq.wx.voice.recognizer;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognizerResult {
	public List<Word> words = new ArrayList<Word>();

	public static class Word {
		public String text;
	}
}
