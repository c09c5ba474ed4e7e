/*
 * Calls the API classes directly, with no screen, against the stub backend that setUp resets,
 * checking what each call leaves behind. That covers the login cookie and user id in SpManager,
 * the push alias, the item pages written to cache files, the shop apply status, the password and
 * the uploaded image bytes. failureOf runs a call that is expected to throw and returns the
 * exception's message, failing the test when nothing was thrown. Asserting that result is non-null
 * therefore checks that a call failed.
 */
package com.mirevo.application.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mirevo.application.NHApplication;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.model.ShopItemListResultModel;
import com.mirevo.application.model.UserModel;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/** The API layer against the stub backend (seed user 13800000001 / 123456). */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {
	private static final String PHONE = "13800000001";
	private static final String PASSWORD = "123456";

	private Context context;

	@Before
	public void setUp() {
		StubServer.reset();
		context = NHApplication.getInstance();
	}

	/**
	 * The returned message can itself be null, so assertNotNull on it also requires the failure to
	 * carry a message.
	 */
	private static String failureOf(ThrowingCall call) {
		try {
			call.run();
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no exception");
		// fail throws AssertionError; this return exists only because the method must return a
		// value.
		return null;
	}

	private interface ThrowingCall {
		void run() throws Exception;
	}

	@Test
	public void loginKeepsCookieAndUserAndAPushAliasFollows() throws Exception {
		// A wrong password throws and stores no cookie.
		assertNotNull(failureOf(() -> AccountAPI.userLogin(context, PHONE, "wrong")));
		assertEquals("", SpManager.getCookie(context));

		UserModel user = AccountAPI.userLogin(context, PHONE, PASSWORD);
		assertTrue(SpManager.getCookie(context).startsWith("MireVo.UserLogin="));
		assertEquals(user.getUserID(), SpManager.getUserId(context));

		// as MainActivity does after loading the user
		SpManager.setUserInfo(context, AccountAPI.getUserInfo(context));
		NHApplication.getInstance().initJPush();
		assertEquals(user.getUserName(), JPushInterface.getAlias());
	}

	@Test
	public void callNeedingTheUserFailsWithoutCookie() throws Exception {
		AccountAPI.userLogin(context, PHONE, PASSWORD);
		// Clearing the cookie after a login shows that getUserInfo depends on the cookie rather
		// than on the stored user id.
		SpManager.clearCookie();
		assertNotNull(failureOf(() -> AccountAPI.getUserInfo(context)));
	}

	@Test
	public void filteredItemPagesAreCachedAsTheScreensReadThem() throws Exception {
		// The expected ids come from the seed file itself (ClassID 1, StyleID 2), so the test
		// follows the seed; at least 3 are needed so that two pages of size 2 are both non-empty.
		Set<Integer> expected = new HashSet<Integer>();
		JsonObject seed = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(
				new File("stubs/seed.json").toPath()), "UTF-8")).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			if (item.get("ClassID").getAsInt() == 1 && item.get("StyleID").getAsInt() == 2) {
				expected.add(item.get("ID").getAsInt());
			}
		}
		assertTrue("seed needs 3+ items in class 1 style 2", expected.size() >= 3);

		File page1 = CacheDirUtil.getCache(context, "all_item_1_2_1");
		// Class "1", style "2", page 1 of size 2, written to the given cache file.
		List<ShopItemListModel> first = AgentAPI.GetItems(context, true, "1", "2", 1, 2, page1);
		// page 2 with no file goes to the name AllItemActivity reads for it
		List<ShopItemListModel> second = AgentAPI.GetItems(context, true, "1", "2", 2, 2, null);
		assertEquals(2, first.size());
		Set<Integer> seen = new HashSet<Integer>();
		for (ShopItemListModel item : first) {
			seen.add(item.getID());
		}
		for (ShopItemListModel item : second) {
			// HashSet.add returns false for an id already seen, so any id shared by the two pages
			// fails here.
			assertTrue("pages overlap", seen.add(item.getID()));
		}
		assertTrue(expected.containsAll(seen));

		ShopItemListResultModel cached = GsonHelper.jsonToObject(CacheDirUtil.readString(
				CacheDirUtil.getCache(context, "all_item_1_2_2")), new TypeToken<ShopItemListResultModel>() {
				});
		// The cached page must equal the returned list, so the cache holds exactly what the call
		// returned.
		assertEquals(second, cached.getDatas());
		assertEquals(first.get(0).getID(), GsonHelper.jsonToObject(CacheDirUtil.readString(page1),
				ShopItemListResultModel.class).getDatas().get(0).getID());
	}

	@Test
	public void agentApplicationIsPendingWithThatShop() throws Exception {
		AccountAPI.userLogin(context, PHONE, PASSWORD);
		String shopUser = "1002";
		// The apply status for shop user 1002 goes from 0 before the application to 1 after it.
		assertEquals(0, new JSONObject(ShopSetAPI.getShopCustomInfoByUserID(context, shopUser))
				.getInt("CurrentUserApplyStatuID"));
		AgentAPI.applyAgent(context, shopUser, "");
		assertEquals(1, new JSONObject(ShopSetAPI.getShopCustomInfoByUserID(context, shopUser))
				.getInt("CurrentUserApplyStatuID"));
	}

	@Test
	public void passwordChangeChecksTheOldOne() throws Exception {
		AccountAPI.userLogin(context, PHONE, PASSWORD);
		// A wrong old password throws; after a real change the old password is rejected and the
		// new one signs in.
		assertNotNull(failureOf(() -> AccountAPI.changeLoginPassword(context, "bad", "654321")));
		AccountAPI.changeLoginPassword(context, PASSWORD, "654321");
		assertNotNull(failureOf(() -> AccountAPI.userLogin(context, PHONE, PASSWORD)));
		AccountAPI.userLogin(context, PHONE, "654321");
	}

	@Test
	public void uploadedLogoComesBackFromTheStub() throws Exception {
		File local = new File(context.getCacheDir(), "logo.jpg");
		byte[] bytes = "not really a jpeg".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(local);
		out.write(bytes);
		out.close();

		// The returned path is "/u<user id>/shop/<name>", and the stub serves that path back over
		// HTTP.
		String path = ShopSetAPI.uploadImage("501", "logo1.jpg", local.getPath());
		assertEquals("/u501/shop/logo1.jpg", path);
		HttpURLConnection conn = (HttpURLConnection) new URL("http://banwo-img-server.upyun.example" + path)
				.openConnection();
		assertEquals(200, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		int b;
		// Reads byte by byte until read returns -1 at the end of the stream.
		while ((b = in.read()) != -1) {
			got.write(b);
		}
		assertFalse(got.size() == 0);
		assertEquals(new String(bytes, "UTF-8"), got.toString("UTF-8"));
	}
}
