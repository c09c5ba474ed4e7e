/*
 * Exercises the personal tab of MainActivity: password change, the user's posts and collected
 * activities, the update offer and the APK hand-off, logo upload from the camera and the album,
 * and logout. setUp resets the stub, signs in the seed user and opens MainActivity, then waits for
 * the update dialog that the start-up check shows and keeps it in silentOffer. ShadowAlertDialog
 * only exposes the latest dialog, so later steps detect their own dialog by comparing against that
 * one. Screens are followed by passing the intent that next returns for a target class to open,
 * which builds that screen.
 */
package com.mirevo.application;

import static com.mirevo.application.AccountScreensTest.next;
import static com.mirevo.application.AccountScreensTest.open;
import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.BaseHotAdapter;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.api.TopicAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The 我的 tab of the main screen, signed in as the seed's first user. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
	private Context ctx;
	private MainActivity main;
	/**
	 * The start-up update dialog, kept as the baseline that a newer dialog is told apart from.
	 */
	private AlertDialog silentOffer;

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		ctx = NHApplication.getInstance();
		AccountAPI.userLogin(ctx, "13800000001", "123456");
		main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
		// the check at start offers the seed's newer version
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		silentOffer = ShadowAlertDialog.getLatestAlertDialog();
	}

	private void tap(int item) {
		main.findViewById(item).performClick();
	}

	@SuppressWarnings("unchecked")
	private static BaseHotAdapter rows(ListView list) {
		return (BaseHotAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void changePasswordStopsAtAMismatchThenChangesIt() throws Exception {
		tap(R.id.me_login_psw);
		ChangePswActivity c = open(ChangePswActivity.class, next(main, ChangePswActivity.class));
		EditText first = (EditText) c.findViewById(R.id.first_psw);
		((EditText) c.findViewById(R.id.old_psw)).setText("123456");
		first.setText("abcdef");
		((EditText) c.findViewById(R.id.second_psw)).setText("abcdeg");
		// A first confirm with "abcdef" against "abcdeg" must stop at an error on the new-password
		// field.
		c.findViewById(R.id.btn_confirm).performClick();
		assertEquals("新密码与确认密码不一致", first.getError().toString());
		((EditText) c.findViewById(R.id.second_psw)).setText("abcdef");
		// a space typed after the new password is not part of it
		first.setText("abcdef ");
		c.findViewById(R.id.btn_confirm).performClick();
		// Waiting for a dialog other than silentOffer means waiting for the result of the change.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != silentOffer);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修改密码成功", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(c::isFinishing);
		// This login would throw if the password had not changed, so it is the test's final check.
		AccountAPI.userLogin(ctx, "13800000001", "abcdef");
	}

	@Test
	public void myPostsListsTheUsersTopicsAndOpensOne() throws Exception {
		// The expected topics come from the same API with page 1 and size 20 and no cache file;
		// the screen's rows must match them in order.
		List<TopicInfoModel> mine = TopicAPI.getMyTopics(ctx, 1, 20, null);
		tap(R.id.me_item_topic);
		MyNoteActivity n = open(MyNoteActivity.class, next(main, MyNoteActivity.class));
		ListView list = (ListView) n.findViewById(R.id.recommend_listview);
		waitUntil(() -> rows(list).getCount() == mine.size());
		assertTrue(mine.size() > 0);
		assertEquals(mine.get(0).getTitle(), rows(list).getItem(0).getTitle());

		TopicInfoModel second = mine.get(1);
		// The row view's own click listener opens the post, so no item click on the list is
		// needed.
		rows(list).getView(1, null, list).performClick();
		Intent toPost = next(n, PostDetailActivity.class);
		assertEquals(second.getID(), toPost.getIntExtra("EXTRA_TID", 0));
		PostDetailActivity post = open(PostDetailActivity.class, toPost);
		// The reply count is fetched with page size 50 and must show as "回复 N" in the post's
		// header.
		int replies = TopicAPI.getTopicReplies(ctx, second.getID(), 1, 50).size();
		waitUntil(() -> ("回复 " + replies).equals(((TextView) post.findViewById(R.id.tv_comment_count)).getText().toString()));
		assertEquals(second.getTitle(), ((TextView) post.findViewById(R.id.tv_post_title)).getText().toString());
	}

	@Test
	public void myCollectionListsTheActivitiesKeepsThemAndOpensOne() {
		tap(R.id.me_collection_topic);
		MyCollectionActivity c = open(MyCollectionActivity.class, next(main, MyCollectionActivity.class));
		ListView list = (ListView) c.findViewById(R.id.lst_hot_activity);
		// Besides showing two activities, the screen writes page 1 to the collectionactivityTab_1
		// cache file, which is read back next.
		waitUntil(() -> rows(list).getCount() == 2);
		List<TopicInfoModel> cached = GsonHelper.jsonToObject(CacheDirUtil.readString(
				CacheDirUtil.getCache(ctx, "collectionactivityTab_1")), new TypeToken<List<TopicInfoModel>>() {
				});
		assertEquals(2, cached.size());
		TopicInfoModel first = rows(list).getItem(0);
		// List position 1 must open the first data row, so one header view takes position 0.
		list.performItemClick(null, 1, 0);
		Intent post = next(c, PostDetailActivity.class);
		assertEquals(first.getID(), post.getIntExtra("EXTRA_TID", 0));
		assertEquals(Const.PostType.ACTIVITY, post.getSerializableExtra("EXTRA_POST_TYPE"));
	}

	@Test
	public void myCollectionShowsTheCacheWhenTheServerRefuses() {
		// A one-entry cache is seeded and the cookie cleared, so the server refuses; the screen
		// shows the timeout toast yet keeps the cached row.
		CacheDirUtil.saveString(CacheDirUtil.getCache(ctx, "collectionactivityTab_1"),
				"[{\"ID\":3001,\"Title\":\"缓存里的活动\"}]");
		SpManager.clearCookie();
		MyCollectionActivity c = open(MyCollectionActivity.class, new Intent(ctx, MyCollectionActivity.class));
		ListView list = (ListView) c.findViewById(R.id.lst_hot_activity);
		waitUntil(() -> "登录超时，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(list).getCount());
		assertEquals("缓存里的活动", rows(list).getItem(0).getTitle());
	}

	@Test
	public void updateIsOfferedAndTheApkGoesToTheInstaller() throws Exception {
		tap(R.id.me_version);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != silentOffer);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer names the seed's newer version; in this dialog the negative button is the one
		// that starts the download.
		assertTrue(shadowOf(offer).getMessage().toString().contains("2.0.150601"));
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data is a file path; its bytes must equal what the stub served.
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		assertEquals("stand-in apk", new String(apk, StandardCharsets.UTF_8));

		// leaving the screen while a check runs ends the check quietly
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
		left.get().findViewById(R.id.me_version).performClick();
		Dialog checking = ShadowDialog.getLatestDialog();
		left.pause().stop().destroy();
		waitUntil(() -> !checking.isShowing());
	}

	@Test
	public void logoFromTheCameraIsUploadedKeptAndServed() throws Exception {
		tap(R.id.me_imgUserLogo);
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.pw_addphoto_btnTakePhoto).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// EXTRA_OUTPUT is where the camera would write, so the test writes the PNG there itself.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = Files.readAllBytes(new File("stubs/images/logo.png").toPath());
		Files.write(new File(photo.getPath()).toPath(), png);
		// the system may rebuild the screen while the camera is in front
		Bundle saved = new Bundle();
		ReflectionHelpers.callInstanceMethod(main, "onSaveInstanceState", ClassParameter.from(Bundle.class, saved));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		// onActivityResult is protected, hence the reflective call with the camera's request code.
		ReflectionHelpers.callInstanceMethod(again, "onActivityResult", ClassParameter.from(int.class, camera.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		ShadowActivity.IntentForResult crop = shadowOf(again).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop result also carries no data, so the upload must use the file the screen already
		// knows.
		shadowOf(again).receiveResult(crop.intent, Activity.RESULT_OK, null);

		waitUntil(() -> "店标保存成功".equals(ShadowToast.getTextOfLatestToast()));
		String logo = SpManager.getShopLogo(ctx);
		// The stored logo is a prefixed path, not a URL; ImageUrlExtends turns it into one and the
		// fetched bytes must equal the uploaded PNG.
		assertTrue(logo, logo.startsWith("upyun:banwo-img-server:/u"));
		try (InputStream in = new URL(ImageUrlExtends.getImageUrl(logo, 8)).openStream()) {
			assertArrayEquals(png, in.readAllBytes());
		}

		// from the album: the picker hands back the picture it chose
		again.findViewById(R.id.me_imgUserLogo).performClick();
		shadowOf(again.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pw_addphoto_btnFromAlbum).performClick();
		ShadowActivity.IntentForResult album = shadowOf(again).getNextStartedActivityForResult();
		// The picked file sits in the same directory as the camera photo, and its file URI is
		// handed back as the result's data.
		File picked = new File(new File(photo.getPath()).getParentFile(), "picked.png");
		byte[] green = Files.readAllBytes(new File("stubs/images/green.png").toPath());
		Files.write(picked.toPath(), green);
		shadowOf(again).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Waiting until the stored logo differs from the camera one shows that the album upload
		// replaced it.
		waitUntil(() -> !logo.equals(SpManager.getShopLogo(ctx)));
		try (InputStream in = new URL(ImageUrlExtends.getImageUrl(SpManager.getShopLogo(ctx), 8)).openStream()) {
			assertArrayEquals(green, in.readAllBytes());
		}
	}

	@Test
	public void logoutAsksThenClearsTheUserAndOpensLogin() {
		tap(R.id.me_exit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出登录吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(main::isFinishing);
		next(main, LoginActivity.class);
		// After logout the cookie is empty and the user id is 0.
		assertEquals("", SpManager.getCookie(ctx));
		assertEquals(0, SpManager.getUserId(ctx));
	}
}
