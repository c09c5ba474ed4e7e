/*
 * Opens PostDetailActivity for topic 61385 against the stub server, with the extras a group's
 * topic page passes, and waits until its list holds three replies. One test checks the post's
 * text, author, single picture and first reply, then submits a reply twice: first with the cookie
 * cleared, when the dialog must come back still holding its text and the list must stay at three,
 * and then signed in again, when a fourth reply appears. The other test drives the dialog's voice
 * button by calling, directly, the listener the app gave the VoiceRecognizer.
 */
package com.mirevo.application.community;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirevo.application.NHApplication;
import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.common.Const;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ReplyModel;
import com.mirevo.stub.StubServer;
import com.qq.wx.voice.recognizer.VoiceRecognizer;
import com.qq.wx.voice.recognizer.VoiceRecognizerListener;
import com.qq.wx.voice.recognizer.VoiceRecognizerResult;
import com.qq.wx.voice.recognizer.VoiceRecordState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** A topic's post screen, as a group's topic page opens it, with its replies and the reply dialog. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {
	private Activity post;
	/**
	 * The replies list; its adapter count includes the header rows, which rowCount subtracts.
	 */
	private ListView replies;

	@Before
	public void setUp() throws Exception {
		// The first test adds a reply on the server, and the wait below needs exactly three rows,
		// so the server is reset before each test.
		StubServer.reset();
		CommunityTestSupport.login();
		Intent intent = new Intent(NHApplication.getInstance(), PostDetailActivity.class);
		intent.putExtra("EXTRA_TID", 61385);
		intent.putExtra("EXTRA_LOGO_URL", Const.getShopLogo(1002));
		intent.putExtra("EXTRA_POST_TITLE", "Mirevo 入驻指南");
		intent.putExtra("EXTRA_POST_TYPE", Const.PostType.TOPIC);
		post = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
		replies = (ListView) post.findViewById(R.id.lv_comments);
		// The replies arrive after the screen is set up, so the test waits for them instead of
		// reading the adapter at once.
		waitUntil(() -> rowCount() == 3);
	}

	/**
	 * Reply rows only: with one header view, an adapter count of 4 gives 3.
	 */
	private int rowCount() {
		return replies.getAdapter().getCount() - replies.getHeaderViewsCount();
	}

	/**
	 * Clicks the reply button and returns the dialog it showed, which is the latest dialog
	 * Robolectric recorded.
	 */
	private Dialog openReplyDialog() {
		post.findViewById(R.id.tv_reply).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsThePostAndAReplySubmittedInTheDialogAfterTheReload() throws Exception {
		assertTrue(((TextView) post.findViewById(R.id.tv_content)).getText().toString().startsWith("供货商入驻"));
		assertEquals("杭州女装厂", ((TextView) post.findViewById(R.id.tv_user_name)).getText().toString());
		assertEquals(1, ((ViewGroup) post.findViewById(R.id.ll_img)).getChildCount());
		// The first reply sits right after the header rows, at adapter index
		// getHeaderViewsCount().
		assertEquals("请问开通微铺要收费吗？",
				((ReplyModel) replies.getAdapter().getItem(replies.getHeaderViewsCount())).getContent());

		Dialog dialog = openReplyDialog();
		EditText text = (EditText) dialog.findViewById(R.id.et_real_comment);
		text.setText("审核两天就好");
		// signed out, the server refuses the reply: the dialog comes back with the text
		SpManager.clearCookie();
		// The dialog closes as soon as submit is clicked, before the server answers; the wait then
		// waits for the refusal to show it again.
		dialog.findViewById(R.id.iv_submit_comment).performClick();
		assertFalse(dialog.isShowing());
		waitUntil(dialog::isShowing);
		assertEquals("审核两天就好", text.getText().toString());
		// The refused reply is not added to the list.
		assertEquals(3, rowCount());

		// Signing in again restores the cookie, and the same dialog is submitted again with the
		// same text.
		CommunityTestSupport.login();
		dialog.findViewById(R.id.iv_submit_comment).performClick();
		assertFalse(dialog.isShowing());
		waitUntil(() -> rowCount() == 4);
		// Header count plus 3 is the fourth reply row, the one added after the reload.
		ReplyModel last = (ReplyModel) replies.getAdapter().getItem(replies.getHeaderViewsCount() + 3);
		assertEquals("审核两天就好", last.getContent());
		assertEquals("小米", last.getUserName());
	}

	@Test
	public void longPressOnVoiceOpensThePopupAndARecognizedResultFollowsTheText() throws Exception {
		Dialog dialog = openReplyDialog();
		EditText field = (EditText) dialog.findViewById(R.id.et_real_comment);
		field.setText("请问");
		// A long press on the voice button starts voice input and shows the popup checked below.
		dialog.findViewById(R.id.btn_set_mode_voice).performLongClick();
		// Robolectric's application shadow keeps the most recently shown PopupWindow, which here
		// is the voice popup.
		PopupWindow pop = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertTrue(pop.getContentView().findViewById(R.id.iv_voice) != null);

		// the result as the recognizer hands it to the listener VoiceHelper set
		Field listener = VoiceRecognizer.class.getDeclaredField("listener");
		listener.setAccessible(true);
		VoiceRecognizerResult result = new VoiceRecognizerResult();
		VoiceRecognizerResult.Word word = new VoiceRecognizerResult.Word();
		// The words' spaces are dropped and the result is appended to the existing text: "请问" plus
		// "要 多久" gives "请问要多久".
		word.text = "要 多久";
		result.words.add(word);
		((VoiceRecognizerListener) listener.get(VoiceRecognizer.shareInstance())).onGetResult(result);

		assertEquals("请问要多久", field.getText().toString());
		// A result also closes the popup.
		assertFalse(pop.isShowing());
		// a result with no words adds nothing
		((VoiceRecognizerListener) listener.get(VoiceRecognizer.shareInstance())).onGetResult(null);
		assertEquals("请问要多久", field.getText().toString());

		// an error while the result is awaited closes the popup
		dialog.findViewById(R.id.btn_set_mode_voice).performLongClick();
		PopupWindow again = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		VoiceRecognizerListener waiting = (VoiceRecognizerListener) listener.get(VoiceRecognizer.shareInstance());
		// Complete alone leaves the popup open: recording has ended and the result is still
		// awaited.
		waiting.onGetVoiceRecordState(VoiceRecordState.Complete);
		assertTrue(again.isShowing());
		waiting.onGetError(1);
		assertFalse(again.isShowing());
	}
}
