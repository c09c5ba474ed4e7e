/*
 * Robolectric tests that drive the account screens through their real views against StubServer.
 * Each test resets the stub, opens each activity with the intent the previous screen started,
 * clicks buttons, and uses waitUntil while background calls finish. Assertions read the next
 * started activity, the latest toast, values stored through SpManager, and the stub's records.
 */
package com.mirevo.application;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.service.MainService;
import com.mirevo.stub.StubServer;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** From the launch to the main tabs: the guide, login, register and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private Context ctx;

	@Before
	public void setUp() {
		// Resetting first keeps accounts and SMS records from earlier tests out of this one.
		StubServer.reset();
		ctx = NHApplication.getInstance();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume to visible, so its views exist
		// and its click handlers are set when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen the activity opened, checked by class. */
	static Intent next(Activity a, Class<?> expected) {
		// getNextStartedActivity consumes the intent, so the next call sees the one after it. When
		// nothing was started, the intent is null and the test fails with NullPointerException.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** StartActivity as the launcher starts it, once it has moved on. */
	private Intent launch() {
		// The launcher intent for the package, so StartActivity gets what a home-screen tap gives
		// it.
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		StartActivity start = open(StartActivity.class, launcher);
		// StartActivity finishes once it has moved on, so after this wait the next started
		// activity is its target.
		waitUntil(start::isFinishing);
		return shadowOf(start).getNextStartedActivity();
	}

	private LoginActivity login(String account, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent(ctx, LoginActivity.class));
		((EditText) login.findViewById(R.id.et_user_name)).setText(account);
		((EditText) login.findViewById(R.id.et_psw)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void firstUseShowsTheGuideWhoseButtonOpensLogin() {
		Intent guide = launch();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// The first launch clears the first-use flag, which is why a later launch no longer shows
		// the guide.
		assertFalse(SpManager.isFirstUseApp(ctx));
		GuideActivity g = open(GuideActivity.class, guide);
		g.findViewById(R.id.guide_btnLogin).performClick();
		next(g, LoginActivity.class);
		// Waits until the local category table has rows, so that background load has finished
		// before launching again.
		waitUntil(() -> new ClassAndStyleDao(ctx).getAllClass().size() > 0);
		// No login has happened, so the second launch goes to LoginActivity instead of the guide
		// or the main tabs.
		assertEquals("later, without a cookie", LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void loginNamesAnEmptyFieldThenShowsTheServersMessage() {
		LoginActivity l = login("13800000001", "  ");
		// A password of only spaces counts as empty, and the password field shows the error.
		assertEquals("请输入密码", ((EditText) l.findViewById(R.id.et_psw)).getError().toString());
		((EditText) l.findViewById(R.id.et_psw)).setText("wrong1");
		l.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The stub rejected the password, so the screen stays and starts nothing.
		assertTrue(shadowOf(l).getNextStartedActivity() == null);
	}

	@Test
	public void loginOpensTheMainTabsAndTheNextLaunchGoesStraightThere() {
		LoginActivity l = login("13800000001", "123456");
		// peek leaves the intent in place, so next() below can still consume it.
		waitUntil(() -> shadowOf(l).peekNextStartedActivity() != null);
		Intent main = next(l, MainActivity.class);
		// A successful login also starts MainService.
		assertEquals(MainService.class.getName(),
				shadowOf(l.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals("13800000001", SpManager.getLoginAccount(ctx));

		MainActivity m = open(MainActivity.class, main);
		// The indicator's first child is the row of tab views, and each tab's title is in its
		// ItemText.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) m.findViewById(R.id.indicator)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++)
			titles.add(((TextView) tabs.getChildAt(i).findViewById(R.id.ItemText)).getText().toString());
		assertEquals("[货源, 团批, 微商圈, 分享, 我的]", titles.toString());
		// The shop id and push alias come from the stub's account for this number and arrive after
		// the main tabs open.
		waitUntil(() -> SpManager.getShopId(ctx) == 501 && "小米".equals(JPushInterface.getAlias()));

		// Clearing the first-use flag directly lets this launch skip the guide and go to the main
		// tabs on the saved login.
		SpManager.setIsFirstUseApp(ctx, false);
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void registeringFillsTheNewAccountInOnLogin() throws Exception {
		LoginActivity l = open(LoginActivity.class, new Intent(ctx, LoginActivity.class));
		l.findViewById(R.id.tv_register).performClick();
		UserRegActivity reg = open(UserRegActivity.class, next(l, UserRegActivity.class));
		// The agreement link opens its own screen without leaving registration, so reg can still
		// be filled in afterwards.
		reg.findViewById(R.id.userreg_tvAgreement).performClick();
		next(reg, MirevoAgreeUseActivity.class);
		((EditText) reg.findViewById(R.id.userreg_edtPhoneNo)).setText("13900000009");
		((EditText) reg.findViewById(R.id.userreg_edtPassword)).setText("abc123");
		reg.findViewById(R.id.userreg_btnUserReg).performClick();
		// Registration finishes once the stub accepts the account, then opens login with the new
		// number filled in.
		waitUntil(reg::isFinishing);
		LoginActivity back = open(LoginActivity.class, next(reg, LoginActivity.class));
		assertEquals("13900000009", ((EditText) back.findViewById(R.id.et_user_name)).getText().toString());
		AccountAPI.userLogin(ctx, "13900000009", "abc123");
	}

	@Test
	public void forgotPasswordResetsItAndSendsTheNewOneBySms() {
		LoginActivity l = open(LoginActivity.class, new Intent(ctx, LoginActivity.class));
		((EditText) l.findViewById(R.id.et_user_name)).setText(" 13800000005 ");
		// The number was typed with spaces around it on purpose.
		l.findViewById(R.id.tv_forget_psw).performClick();
		ForgotPwdActivity f = open(ForgotPwdActivity.class, next(l, ForgotPwdActivity.class));
		// The spaces are trimmed when the number is carried to the forgot-password screen.
		assertEquals("13800000005", ((EditText) f.findViewById(R.id.forgotpwd_edtPhoneNo)).getText().toString());
		f.findViewById(R.id.forgotpwd_btnResetPwd).performClick();
		// The screen finishes after the reset succeeds, so the toast and the SMS record are
		// checked only afterwards.
		waitUntil(f::isFinishing);
		assertEquals("新密码已发送到您的手机，请注意查收", ShadowToast.getTextOfLatestToast());
		List<String[]> sms = StubServer.api().sentSms();
		// The first element of the latest SMS record is the number it went to.
		assertEquals("13800000005", sms.get(sms.size() - 1)[0]);
	}
}
