/*
 * StubApi keeps the seed JSON as one in-memory database, in which routes read, add and change
 * records in place, so every change lasts only as long as the instance. Dates in the seed are
 * turned into real dates once, when the seed is loaded. Each request goes through call(), which
 * takes the route whose key equals the lower-cased path with trailing slashes removed, or else the
 * longest key ending in "/" that starts that path. The rest of the path is split into segments and
 * the cookie is resolved to a user through the sessions map, which only signIn fills, on login and
 * register. The route's return value is then wrapped in the envelope: a Msg gives only a message,
 * a Fail gives its own code, and anything else is serialized by Gson as Data. Lists are paged
 * 1-based with 20 items to a page by default, and call(), list() and find() all synchronize on the
 * instance.
 */
package com.mirevo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's API host (api.mirevo.example): the paths the app's API classes post to,
 * answered from in-memory state loaded from stubs/seed.json, in the envelope
 * {"Code","Result","Message","Data"} that the app reads. Field names are the app's model field
 * names. Login sets the MireVo.UserLogin cookie; calls that need the user answer Code "401"
 * without a valid one.
 */
public final class StubApi {

	public static final String COOKIE_NAME = "MireVo.UserLogin";
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Pattern DAY = Pattern.compile("^TODAY([+-]\\d+)?( \\d{2}:\\d{2}:\\d{2})?$");

	/** One reply: the envelope and, for a login, the Set-Cookie value. */
	public static final class Reply {
		public final JsonObject envelope;
		public final String setCookie;

		Reply(JsonObject envelope, String setCookie) {
			this.envelope = envelope;
			this.setCookie = setCookie;
		}
	}

	/** A failed call: Code and Message of the envelope, Result false. */
	static final class Fail extends Exception {
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request to a path. */
	final class Req {
		final String[] rest;
		final Map<String, String> params;
		final JsonObject user;
		String setCookie;

		Req(String[] rest, Map<String, String> params, JsonObject user) {
			this.rest = rest;
			this.params = params;
			this.user = user;
		}

		String str(String... names) {
			for (String n : names) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (e.getKey().equalsIgnoreCase(n)) {
						return e.getValue();
					}
				}
			}
			return null;
		}

		int num(int def, String... names) {
			String v = str(names);
			try {
				return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Path segment i after the route's prefix (as "5" of "xiaozu/group/5"), else the named param. */
		int seg(int i, int def, String... names) {
			if (rest.length > i && !rest[i].isEmpty()) {
				try {
					return Integer.parseInt(rest[i]);
				} catch (NumberFormatException e) {
					return def;
				}
			}
			return num(def, names);
		}

		JsonObject needUser() throws Fail {
			if (user == null) {
				throw new Fail("401", "登录超时，请重新登录");
			}
			return user;
		}

		int page() {
			return Math.max(1, num(1, "pageindex"));
		}

		int size() {
			return Math.max(1, num(20, "pagesize"));
		}
	}

	interface Route {
		Object call(Req r) throws Fail;
	}

	private final JsonObject db;
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Integer> webTokens = new ConcurrentHashMap<String, Integer>();
	private final List<String[]> sms = Collections.synchronizedList(new ArrayList<String[]>());
	private final Random random = new Random();

	StubApi(JsonObject seed) {
		this.db = seed;
		routes();
	}

	// ------------------------------------------------------------------ seed

	/** Reads stubs/seed.json; "TODAY[+-n] HH:mm:ss" strings become dates relative to today. */
	static JsonObject loadSeed(File stubsDir) {
		try {
			String text = new String(Files.readAllBytes(new File(stubsDir, "seed.json").toPath()), StandardCharsets.UTF_8);
			JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
			return resolveDates(seed).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("cannot read stubs/seed.json", e);
		}
	}

	private static JsonElement resolveDates(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
				o.add(m.getKey(), resolveDates(m.getValue()));
			}
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) {
				a.add(resolveDates(x));
			}
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = DAY.matcher(e.getAsString());
			if (m.matches()) {
				Calendar c = Calendar.getInstance();
				if (m.group(1) != null) {
					c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
				}
				String day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
				return new JsonPrimitive(m.group(2) == null ? day : day + m.group(2));
			}
		}
		return e;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ------------------------------------------------------------------ state access for tests

	/** A collection of the state by its seed name ("users", "shops", "applications", ...). */
	public synchronized JsonArray list(String name) {
		if (!db.has(name)) {
			db.add(name, new JsonArray());
		}
		return db.getAsJsonArray(name);
	}

	/** The first object of a collection whose field equals value, or null. */
	public synchronized JsonObject find(String name, String field, Object value) {
		for (JsonElement e : list(name)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) {
				return o;
			}
		}
		return null;
	}

	/** The SMS texts the server "sent", as {phone, text}, oldest first. */
	public List<String[]> sentSms() {
		synchronized (sms) {
			return new ArrayList<String[]>(sms);
		}
	}

	/** The version the update host announces (the seed's "version"). */
	synchronized JsonObject appVersion() {
		return db.getAsJsonObject("version");
	}

	boolean webTokenValid(String token) {
		return token != null && webTokens.containsKey(token);
	}

	// ------------------------------------------------------------------ dispatch

	synchronized Reply call(String path, Map<String, String> params, String cookieHeader) {
		String p = path.replaceAll("/+$", "");
		String lower = p.toLowerCase();
		Route route = null;
		String prefix = null;
		for (Map.Entry<String, Route> e : routes.entrySet()) {
			String key = e.getKey();
			if (lower.equals(key) || (key.endsWith("/") && lower.startsWith(key))) {
				if (prefix == null || key.length() > prefix.length()) {
					prefix = key;
					route = e.getValue();
				}
			}
		}
		JsonObject env = new JsonObject();
		if (route == null) {
			env.addProperty("Code", "404");
			env.addProperty("Result", false);
			env.addProperty("Message", "没有找到接口：" + path);
			env.add("Data", JsonNull.INSTANCE);
			return new Reply(env, null);
		}
		String tail = p.length() > prefix.length() ? p.substring(prefix.length()) : "";
		String[] rest = tail.isEmpty() ? new String[0] : tail.replaceAll("^/+", "").split("/");
		Req req = new Req(rest, params, userOf(cookieHeader));
		try {
			Object data = route.call(req);
			env.addProperty("Code", "200");
			env.addProperty("Result", true);
			if (data instanceof Msg) {
				env.addProperty("Message", ((Msg) data).text);
				env.add("Data", JsonNull.INSTANCE);
			} else {
				env.addProperty("Message", "");
				env.add("Data", data == null ? JsonNull.INSTANCE : GSON.toJsonTree(data));
			}
		} catch (Fail f) {
			env.addProperty("Code", f.code);
			env.addProperty("Result", false);
			env.addProperty("Message", f.getMessage());
			env.add("Data", JsonNull.INSTANCE);
		}
		return new Reply(env, req.setCookie);
	}

	/** A reply with no data, only a message. */
	static final class Msg {
		final String text;

		Msg(String text) {
			this.text = text;
		}
	}

	private JsonObject userOf(String cookieHeader) {
		if (cookieHeader == null) {
			return null;
		}
		for (String part : cookieHeader.split("[;,]")) {
			String kv = part.trim();
			if (kv.startsWith(COOKIE_NAME + "=")) {
				Integer id = sessions.get(kv.substring(COOKIE_NAME.length() + 1));
				if (id != null) {
					return find("users", "UserID", id);
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ helpers

	private static JsonArray page(List<JsonObject> all, int page, int size,
			java.util.function.Function<JsonObject, JsonObject> view) {
		JsonArray out = new JsonArray();
		for (JsonElement e : page(all, page, size)) {
			out.add(view.apply(e.getAsJsonObject()));
		}
		return out;
	}

	private static List<JsonObject> newestFirst(List<JsonObject> list, String dateField) {
		List<JsonObject> out = new ArrayList<JsonObject>(list);
		out.sort((a, b) -> {
			int c = strOf(b, dateField).compareTo(strOf(a, dateField));
			return c != 0 ? c : Integer.compare(intOf(b, "ID"), intOf(a, "ID"));
		});
		return out;
	}

	/** The viewer's agent status with the shop of shopUserId: 0 none, 1 pending, 2 agent. */
	private int applyStatus(JsonObject viewer, int shopUserId) {
		if (viewer == null) {
			return 0;
		}
		for (JsonObject a : where("applications", "ShopUserID", shopUserId)) {
			if (intOf(a, "UserID") == intOf(viewer, "UserID")) {
				return intOf(a, "StatuID");
			}
		}
		return 0;
	}

	private int agentCount(int shopUserId) {
		int n = 0;
		for (JsonObject a : where("applications", "ShopUserID", shopUserId)) {
			if (intOf(a, "StatuID") == 2) {
				n++;
			}
		}
		return n;
	}

	private boolean isFav(int userId, int shopUserId) {
		for (JsonObject f : where("favs", "ShopUserID", shopUserId)) {
			if (intOf(f, "UserID") == userId) {
				return true;
			}
		}
		return false;
	}

	private JsonObject shopOf(int userId) throws Fail {
		JsonObject shop = find("shops", "UserID", userId);
		if (shop == null) {
			throw new Fail("500", "该用户未开通店铺");
		}
		return shop;
	}

	/** The signed-in user's own shop; without one, Code "not_registered" as the app knows it. */
	private JsonObject ownShop(Req r) throws Fail {
		JsonObject shop = find("shops", "UserID", intOf(r.needUser(), "UserID"));
		if (shop == null) {
			throw new Fail("not_registered", "未开通店铺，请先开通！");
		}
		return shop;
	}

	private static JsonArray page(List<JsonObject> all, int page, int size) {
		JsonArray out = new JsonArray();
		int from = (page - 1) * size;
		for (int i = from; i < all.size() && i < from + size; i++) {
			out.add(all.get(i));
		}
		return out;
	}

	private List<JsonObject> all(String name) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : list(name)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	private List<JsonObject> where(String name, String field, Object value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : all(name)) {
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) {
				out.add(o);
			}
		}
		return out;
	}

	private static int intOf(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsInt() : 0;
	}

	private static String strOf(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	private int nextId(String name, String field) {
		int max = 0;
		for (JsonObject o : all(name)) {
			max = Math.max(max, intOf(o, field));
		}
		return max + 1;
	}

	// ------------------------------------------------------------------ routes

	private void routes() {
		accountRoutes();
		shopRoutes();
		communityRoutes();
		routes.put("cloud/app/checkupdate", r -> {
			JsonObject v = new JsonObject();
			v.addProperty("Version", strOf(appVersion(), "Version"));
			v.addProperty("Url", strOf(appVersion(), "Url"));
			return v;
		});
	}

	// ---- user/account (AccountAPI)

	private void accountRoutes() {
		routes.put("user/account/login", r -> {
			JsonObject u = userByAccount(r.str("phone"));
			if (u == null || !strOf(u, "Password").equals(r.str("password"))) {
				throw new Fail("500", "用户名或密码错误");
			}
			r.setCookie = signIn(u);
			return userModel(u);
		});
		routes.put("user/account/register", r -> {
			String phone = r.str("phone");
			String password = r.str("password");
			if (phone == null || !phone.matches("1\\d{10}")) {
				throw new Fail("500", "请输入正确的手机号码");
			}
			if (password == null || password.length() < 6) {
				throw new Fail("500", "密码至少6位");
			}
			if (userByAccount(phone) != null) {
				throw new Fail("500", "该手机号已注册");
			}
			JsonObject u = new JsonObject();
			u.addProperty("UserID", nextId("users", "UserID"));
			u.addProperty("UserName", phone);
			u.addProperty("Phone", phone);
			u.addProperty("Password", password);
			u.addProperty("Intro", "");
			u.addProperty("Address", "");
			list("users").add(u);
			r.setCookie = signIn(u);
			return userModel(u);
		});
		routes.put("user/account/findpassword", r -> {
			JsonObject u = userByAccount(r.str("phone"));
			if (u == null) {
				throw new Fail("500", "该手机号未注册");
			}
			String password = String.format("%06d", random.nextInt(1000000));
			u.addProperty("Password", password);
			String text = "【Mirevo】您的新密码为" + password + "，请登录后及时修改。";
			sms.add(new String[] { strOf(u, "Phone"), text });
			return new Msg("新密码已发送到您的手机，请注意查收");
		});
		routes.put("user/account/getuserinfo", r -> userModel(r.needUser()));
		routes.put("user/account/getwebtoken", r -> {
			String token = UUID.randomUUID().toString().replace("-", "");
			webTokens.put(token, intOf(r.needUser(), "UserID"));
			return token;
		});
		routes.put("user/account/changepassword", r -> {
			JsonObject u = r.needUser();
			if (!strOf(u, "Password").equals(r.str("oldpassword"))) {
				throw new Fail("500", "原密码错误");
			}
			String password = r.str("newpassword");
			if (password == null || password.length() < 6) {
				throw new Fail("500", "新密码至少6位");
			}
			u.addProperty("Password", password);
			return null;
		});
		routes.put("user/account/getusercard", r -> userCard(r.num(0, "userid"), r.user));
		routes.put("user/account/setdesc", r -> {
			JsonObject u = r.needUser();
			if (intOf(u, "UserID") != r.num(intOf(u, "UserID"), "userid")) {
				throw new Fail("500", "只能修改自己的介绍");
			}
			u.addProperty("Intro", r.str("desc") == null ? "" : r.str("desc"));
			return null;
		});
	}

	private JsonObject userModel(JsonObject u) {
		JsonObject m = new JsonObject();
		m.addProperty("UserID", intOf(u, "UserID"));
		m.addProperty("UserName", strOf(u, "UserName"));
		return m;
	}

	/** UserCardModel of a user as the viewer sees it. */
	private JsonObject userCard(int userId, JsonObject viewer) throws Fail {
		JsonObject u = find("users", "UserID", userId);
		if (u == null) {
			throw new Fail("500", "没有找到该用户");
		}
		JsonObject shop = find("shops", "UserID", userId);
		JsonObject card = new JsonObject();
		card.addProperty("UserID", userId);
		card.addProperty("UserName", strOf(u, "UserName"));
		card.addProperty("IsMyFav", viewer != null && isFav(intOf(viewer, "UserID"), userId));
		card.addProperty("CurrentUserApplyStatuID", applyStatus(viewer, userId));
		if (shop == null) {
			card.add("Shop", JsonNull.INSTANCE);
		} else {
			JsonObject s = new JsonObject();
			s.addProperty("ShopID", String.valueOf(intOf(shop, "ShopID")));
			s.addProperty("ShopTitle", strOf(shop, "ShopTitle"));
			s.addProperty("Signature", strOf(shop, "Signature"));
			s.addProperty("OnlineItemCount", where("items", "UserID", userId).size());
			s.addProperty("AgentUserCount", agentCount(userId));
			s.addProperty("Address", strOf(shop, "Address"));
			card.add("Shop", s);
		}
		JsonObject backup = new JsonObject();
		backup.addProperty("Intro", strOf(u, "Intro"));
		backup.addProperty("Address", strOf(u, "Address"));
		card.add("MyBackup", backup);
		JsonArray newest = new JsonArray();
		for (JsonElement e : page(newestFirst(where("items", "UserID", userId), "CreateDate"), 1, 4)) {
			JsonObject item = e.getAsJsonObject();
			JsonObject it = new JsonObject();
			it.addProperty("ID", intOf(item, "ID"));
			JsonArray images = item.getAsJsonArray("Images");
			it.addProperty("Cover", images != null && images.size() > 0 ? images.get(0).getAsString() : "");
			newest.add(it);
		}
		card.add("ItemList", newest);
		return card;
	}

	// ---- shop/shop, shop/agent (ShopSetAPI, AgentAPI)

	private void shopRoutes() {
		routes.put("shop/shop/getshopinfo", r -> {
			JsonObject u = r.needUser();
			JsonObject shop = ownShop(r);
			JsonObject m = new JsonObject();
			m.addProperty("ShopID", intOf(shop, "ShopID"));
			m.addProperty("Name", strOf(shop, "ShopTitle"));
			m.addProperty("Banner", strOf(shop, "Banner"));
			m.addProperty("Domain", strOf(shop, "Domain"));
			m.addProperty("Logo", strOf(shop, "Logo"));
			m.addProperty("UserName", strOf(u, "UserName"));
			return m;
		});
		routes.put("shop/shop/updatelogo", r -> {
			JsonObject shop = ownShop(r);
			String logo = r.str("logo");
			if (logo == null || logo.trim().isEmpty()) {
				throw new Fail("500", "请上传店铺LOGO");
			}
			shop.addProperty("Logo", logo);
			return null;
		});
		routes.put("shop/agent/getshopcustominfobyuserid", r -> {
			int userId = r.num(0, "userID");
			JsonObject shop = shopOf(userId);
			JsonObject m = new JsonObject();
			m.addProperty("UserID", userId);
			m.addProperty("ShopID", intOf(shop, "ShopID"));
			m.addProperty("ShopTitle", strOf(shop, "ShopTitle"));
			m.addProperty("Banner", strOf(shop, "Banner"));
			m.addProperty("Domain", strOf(shop, "Domain"));
			m.addProperty("OnlineItemCount", where("items", "UserID", userId).size());
			m.addProperty("FansCount", where("favs", "ShopUserID", userId).size());
			m.addProperty("Signature", strOf(shop, "Signature"));
			m.addProperty("CurrentUserApplyStatuID", applyStatus(r.user, userId));
			m.addProperty("ShopCredit", strOf(shop, "ShopCredit"));
			return m;
		});
		routes.put("shop/agent/getitems", r -> {
			int classId = r.num(0, "classid");
			int styleId = r.num(0, "styleid");
			List<JsonObject> hits = new ArrayList<JsonObject>();
			for (JsonObject item : all("items")) {
				if ((classId == 0 || intOf(item, "ClassID") == classId) && (styleId == 0 || intOf(item, "StyleID") == styleId)) {
					hits.add(item);
				}
			}
			return itemPage(newestFirst(hits, "CreateDate"), r);
		});
		routes.put("shop/agent/getsysparentclassandstyle", r -> list("classes"));
		routes.put("shop/agent/getshopitems", r -> {
			int userId = r.num(0, "userid");
			shopOf(userId);
			return itemPage(newestFirst(where("items", "UserID", userId), "CreateDate"), r);
		});
		routes.put("shop/agent/getitemdetail", r -> {
			JsonObject item = find("items", "ID", r.num(0, "id"));
			if (item == null) {
				throw new Fail("500", "商品不存在或已下架");
			}
			JsonObject m = new JsonObject();
			m.addProperty("ID", intOf(item, "ID"));
			m.addProperty("Name", strOf(item, "Name"));
			m.addProperty("Intro", strOf(item, "Intro"));
			m.addProperty("UserID", intOf(item, "UserID"));
			m.addProperty("RetailPrice", item.get("RetailPrice").getAsDouble());
			m.add("Images", item.get("Images").deepCopy());
			return m;
		});
		routes.put("shop/agent/applyagent", r -> {
			JsonObject u = r.needUser();
			int shopUserId = r.num(0, "userid");
			shopOf(shopUserId);
			if (shopUserId == intOf(u, "UserID")) {
				throw new Fail("500", "不能申请代理自己的店铺");
			}
			if (applyStatus(u, shopUserId) == 0) {
				JsonObject a = new JsonObject();
				a.addProperty("ID", nextId("applications", "ID"));
				a.addProperty("UserID", intOf(u, "UserID"));
				a.addProperty("ShopUserID", shopUserId);
				a.addProperty("StatuID", 1);
				a.addProperty("Message", r.str("message") == null ? "" : r.str("message"));
				a.addProperty("CreateDate", now());
				list("applications").add(a);
			}
			return new Msg("ok");
		});
	}

	// ---- xiaozu (TopicAPI, GroupAPI, ReplyAPI)

	private void communityRoutes() {
		routes.put("xiaozu/my/collect/topics", r -> collected(r, "topic", "topics"));
		routes.put("xiaozu/my/collect/activitys", r -> collected(r, "activity", "activities"));
		routes.put("xiaozu/activity/recommendlist", r -> posts(r, "activities", "IsRecommend"));
		routes.put("xiaozu/topic/digestlist", r -> posts(r, "topics", "IsDigest"));
		routes.put("xiaozu/activity/gettuanlist", r -> {
			List<JsonObject> tuan = new ArrayList<JsonObject>();
			for (JsonObject a : newestFirst(all("activities"), "CreateTime")) {
				if (a.has("ToTime")) {
					tuan.add(a);
				}
			}
			return page(tuan, r.page(), r.size(), a -> {
				JsonObject m = new JsonObject();
				m.addProperty("ID", intOf(a, "ID"));
				m.addProperty("Title", strOf(a, "Title"));
				m.add("Images", a.get("Images").deepCopy());
				m.addProperty("ToTime", strOf(a, "ToTime"));
				return m;
			});
		});
		routes.put("xiaozu/tribe/list", r -> {
			JsonArray out = new JsonArray();
			for (JsonObject t : all("tribes")) {
				JsonObject m = t.deepCopy();
				m.addProperty("GroupCount", where("groups", "TribeID", intOf(t, "ID")).size());
				out.add(m);
			}
			return out;
		});
		routes.put("xiaozu/group/list/", r -> {
			int tribeId = r.seg(0, 0, "id");
			if (find("tribes", "ID", tribeId) == null) {
				throw new Fail("500", "没有找到该部落");
			}
			return groups(where("groups", "TribeID", tribeId));
		});
		routes.put("xiaozu/group/filterlist", r -> page(all("groups"), r.page(), r.size(), this::groupModel));
		routes.put("xiaozu/my/groups", r -> {
			List<JsonObject> mine = new ArrayList<JsonObject>();
			for (JsonObject m : where("members", "UserID", intOf(r.needUser(), "UserID"))) {
				JsonObject g = find("groups", "GroupID", intOf(m, "GroupID"));
				if (g != null) {
					mine.add(g);
				}
			}
			return page(mine, r.page(), r.size(), this::groupModel);
		});
		routes.put("xiaozu/group/", r -> groupModel(group(r.seg(0, 0, "id"))));
		routes.put("xiaozu/topic/list/", r -> {
			int gid = group(r.seg(0, 0, "gid")).get("GroupID").getAsInt();
			List<JsonObject> topics = newestFirst(where("topics", "GroupID", gid), "CreateTime");
			return page(topics, Math.max(1, r.seg(1, r.page(), "pageindex")), Math.max(1, r.seg(2, r.size(), "pagesize")),
					t -> postModel(t, "topic", false));
		});
		routes.put("xiaozu/topic/detail/", r -> postModel(post("topics", r.seg(0, 0, "id")), "topic", true));
		routes.put("xiaozu/activity/detail/", r -> postModel(post("activities", r.seg(0, 0, "id")), "activity", true));
		routes.put("xiaozu/topic/replies/", r -> replies(r, "topics", "topic"));
		routes.put("xiaozu/activity/replies/", r -> replies(r, "activities", "activity"));
		routes.put("xiaozu/topic/savereply", r -> saveReply(r, "topics", "topic"));
		routes.put("xiaozu/activity/savereply", r -> saveReply(r, "activities", "activity"));
	}

	private JsonArray collected(Req r, String type, String collection) throws Fail {
		int userId = intOf(r.needUser(), "UserID");
		List<JsonObject> posts = new ArrayList<JsonObject>();
		for (JsonObject c : newestFirst(where("collections", "UserID", userId), "CreateTime")) {
			JsonObject p = strOf(c, "PostType").equals(type) ? find(collection, "ID", intOf(c, "PostID")) : null;
			if (p != null) {
				posts.add(p);
			}
		}
		return page(posts, r.page(), r.size(), p -> postModel(p, type, false));
	}

	private JsonArray posts(Req r, String collection, String flag) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		for (JsonObject p : newestFirst(all(collection), "CreateTime")) {
			if (p.has(flag) && p.get(flag).getAsBoolean()) {
				hits.add(p);
			}
		}
		String type = collection.equals("topics") ? "topic" : "activity";
		return page(hits, r.page(), r.size(), p -> postModel(p, type, false));
	}

	private JsonObject post(String collection, int id) throws Fail {
		JsonObject p = find(collection, "ID", id);
		if (p == null) {
			throw new Fail("500", collection.equals("topics") ? "帖子不存在或已删除" : "活动不存在或已删除");
		}
		return p;
	}

	private JsonObject group(int gid) throws Fail {
		JsonObject g = find("groups", "GroupID", gid);
		if (g == null) {
			throw new Fail("500", "没有找到该圈子");
		}
		return g;
	}

	private JsonArray groups(List<JsonObject> groups) {
		JsonArray out = new JsonArray();
		for (JsonObject g : groups) {
			out.add(groupModel(g));
		}
		return out;
	}

	private JsonObject groupModel(JsonObject g) {
		int gid = intOf(g, "GroupID");
		JsonObject m = new JsonObject();
		m.addProperty("GroupID", gid);
		m.addProperty("Name", strOf(g, "Name"));
		m.addProperty("Description", strOf(g, "Description"));
		m.addProperty("LogoUrl", strOf(g, "LogoUrl"));
		m.addProperty("MemberCount", where("members", "GroupID", gid).size());
		m.addProperty("TopicCount", where("topics", "GroupID", gid).size());
		m.addProperty("Logo", 0);
		return m;
	}

	/** TopicInfoModel of a topic or activity; lists get a short plain-text Content. */
	private JsonObject postModel(JsonObject p, String type, boolean whole) {
		int id = intOf(p, "ID");
		JsonObject g = find("groups", "GroupID", intOf(p, "GroupID"));
		String content = strOf(p, "Content");
		if (!whole) {
			content = content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			if (content.length() > 30) {
				content = content.substring(0, 30) + "…";
			}
		}
		int replies = 0;
		for (JsonObject x : where("replies", "PostID", id)) {
			if (strOf(x, "PostType").equals(type)) {
				replies++;
			}
		}
		JsonObject m = new JsonObject();
		m.addProperty("ID", id);
		m.addProperty("GroupID", intOf(p, "GroupID"));
		m.addProperty("GroupName", g == null ? "" : strOf(g, "Name"));
		m.addProperty("Title", strOf(p, "Title"));
		m.addProperty("Content", content);
		m.add("Images", p.has("Images") ? p.get("Images").deepCopy() : new JsonArray());
		m.addProperty("UserID", intOf(p, "UserID"));
		m.addProperty("UserName", strOf(find("users", "UserID", intOf(p, "UserID")), "UserName"));
		m.addProperty("CreateTime", strOf(p, "CreateTime"));
		m.addProperty("ReplyCount", replies);
		return m;
	}

	private JsonArray replies(Req r, String collection, String type) throws Fail {
		int id = intOf(post(collection, r.seg(0, 0, "id")), "ID");
		List<JsonObject> hits = new ArrayList<JsonObject>();
		for (JsonObject x : where("replies", "PostID", id)) {
			if (strOf(x, "PostType").equals(type)) {
				hits.add(x);
			}
		}
		Collections.reverse(hits = newestFirst(hits, "CreateTime"));
		return page(hits, r.page(), r.size(), this::replyModel);
	}

	private JsonObject saveReply(Req r, String collection, String type) throws Fail {
		JsonObject u = r.needUser();
		int id = intOf(post(collection, r.num(0, "id")), "ID");
		String content = r.str("content");
		if (content == null || content.trim().isEmpty()) {
			throw new Fail("500", "请输入回复内容");
		}
		int rootId = r.num(0, "rootid");
		int pid = r.num(0, "pid");
		for (int ref : new int[] { rootId, pid }) {
			JsonObject x = ref == 0 ? null : find("replies", "ID", ref);
			if (ref != 0 && (x == null || intOf(x, "PostID") != id || !strOf(x, "PostType").equals(type))) {
				throw new Fail("500", "回复的楼层不存在");
			}
		}
		JsonObject x = new JsonObject();
		x.addProperty("ID", nextId("replies", "ID"));
		x.addProperty("PostType", type);
		x.addProperty("PostID", id);
		x.addProperty("RootID", rootId);
		x.addProperty("PID", pid);
		x.addProperty("UserID", intOf(u, "UserID"));
		x.addProperty("Content", content.trim());
		x.addProperty("CreateTime", now());
		list("replies").add(x);
		return replyModel(x);
	}

	private JsonObject replyModel(JsonObject x) {
		JsonObject m = new JsonObject();
		m.addProperty("ID", intOf(x, "ID"));
		m.addProperty("PostID", intOf(x, "PostID"));
		m.addProperty("RootID", intOf(x, "RootID"));
		m.addProperty("PID", intOf(x, "PID"));
		m.addProperty("UserID", intOf(x, "UserID"));
		m.addProperty("UserName", strOf(find("users", "UserID", intOf(x, "UserID")), "UserName"));
		m.addProperty("Content", strOf(x, "Content"));
		m.addProperty("CreateTime", strOf(x, "CreateTime"));
		return m;
	}

	/** ShopItemListResultModel {"Datas": [...]} of one page, as the viewer sees the items. */
	private JsonObject itemPage(List<JsonObject> items, Req r) {
		JsonObject result = new JsonObject();
		result.add("Datas", page(items, r.page(), r.size(), item -> listItem(item, r.user)));
		return result;
	}

	private JsonObject listItem(JsonObject item, JsonObject viewer) {
		int owner = intOf(item, "UserID");
		JsonObject shop = find("shops", "UserID", owner);
		int status = applyStatus(viewer, owner);
		boolean priceVisible = status == 2 || (viewer != null && intOf(viewer, "UserID") == owner);
		JsonObject m = new JsonObject();
		m.addProperty("ID", intOf(item, "ID"));
		m.addProperty("Name", strOf(item, "Name"));
		m.addProperty("Intro", strOf(item, "Intro"));
		m.addProperty("UserID", owner);
		m.addProperty("UserName", strOf(find("users", "UserID", owner), "UserName"));
		m.addProperty("Signature", shop == null ? "" : strOf(shop, "Signature"));
		m.addProperty("Price", priceVisible ? item.get("Price").getAsDouble() : 0);
		m.addProperty("RetailPrice", item.get("RetailPrice").getAsDouble());
		m.addProperty("CreateDate", strOf(item, "CreateDate"));
		m.add("Images", item.get("Images").deepCopy());
		m.addProperty("AgentsCount", agentCount(owner));
		m.addProperty("ApplyStatuID", status);
		JsonArray shops = new JsonArray();
		if (shop != null) {
			JsonObject info = new JsonObject();
			info.addProperty("ShopID", intOf(shop, "ShopID"));
			info.addProperty("ShopName", strOf(shop, "ShopTitle"));
			shops.add(info);
		}
		m.add("ItemShopInfo", shops);
		return m;
	}

	private JsonObject userByAccount(String account) {
		if (account == null) {
			return null;
		}
		JsonObject u = find("users", "Phone", account.trim());
		return u != null ? u : find("users", "UserName", account.trim());
	}

	private String signIn(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, intOf(user, "UserID"));
		return COOKIE_NAME + "=" + token + "; path=/";
	}
}
