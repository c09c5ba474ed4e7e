/*
 * Client for the community's read calls. Each public method builds either the paging parameters or
 * an empty map, folds any id into the path, posts with the stored cookie, and parses the text
 * reply with Gson. List calls go through readList or readPage, which can also write the raw reply
 * to a cache file that CacheDirUtil.readString reads back later. Detail calls parse a single
 * TopicInfoModel. pageParams, readList and readPage are package-private and shared with GroupAPI.
 */
package com.mirevo.application.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.GroupModel;
import com.mirevo.application.model.ReplyModel;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.application.model.TribeListModel;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Community calls (topics are posts in a group, activities are posts of the activity kind; both
 * read as TopicInfoModel). Paths (POST to Const.API_BASE + path), params, Data; (login) = needs the
 * cookie, else Code "401". Lists page by pageindex/pagesize (1-based), newest first:
 * - xiaozu/my/collect/topics/     (login) pageindex, pagesize -> [TopicInfoModel] the user's collected topics
 * - xiaozu/my/collect/activitys/  (login) pageindex, pagesize -> [TopicInfoModel] collected activities
 * - xiaozu/activity/recommendlist/ pageindex, pagesize -> [TopicInfoModel] hot activities
 * - xiaozu/topic/digestlist/      pageindex, pagesize   -> [TopicInfoModel] hot (digest) topics
 * - xiaozu/tribe/list/            (no params)           -> [TribeListModel]
 * - xiaozu/group/list/<tribeId>   (no params)           -> [GroupModel] the tribe's groups
 * - xiaozu/group/<gid>            (no params)           -> GroupModel (a group's page)
 * - xiaozu/topic/list/<gid>/<page>/<size> (no params)   -> [TopicInfoModel] a group's topics
 * - xiaozu/activity/gettuanlist   pageindex, pagesize   -> [TogetherModel {ID, Title, Images,
 *                                 ToTime "yyyy-MM-dd HH:mm:ss"}] group-buy entries
 * - xiaozu/topic/detail/<tid>     (no params)           -> TopicInfoModel with Content and Images
 * - xiaozu/activity/detail/<id>   (no params)           -> TopicInfoModel with Content and Images
 * - xiaozu/topic/replies/<tid>    pageindex, pagesize   -> [ReplyModel] oldest first
 * - xiaozu/activity/replies/<id>  pageindex, pagesize   -> [ReplyModel] oldest first
 * Unknown ids: Result false, Message.
 */
public class TopicAPI {

	/**
	 * The page's JSON ([TopicInfoModel]) is written to cacheFile when one is given.
	 */
	public static List<TopicInfoModel> getMyTopics(Context context, int pageIndex, int pageSize, File cacheFile)
			throws Exception {
		// Collected topics need login. The cookie is read fresh from SpManager on every call, so a
		// sign-out or a new sign-in is picked up by the next request.
		String res = APIHelper.post(context, "xiaozu/my/collect/topics/", pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		return readPage(res, cacheFile, new TypeToken<List<TopicInfoModel>>() {
		});
	}

	public static List<TopicInfoModel> getHotActivitys(Context context, int pageIndex, int pageSize) throws Exception {
		String res = APIHelper.post(context, "xiaozu/activity/recommendlist/", pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		// Passing null for the cache file means the hot lists are never written to disk.
		return readPage(res, null, new TypeToken<List<TopicInfoModel>>() {
		});
	}

	public static List<TopicInfoModel> getHotPosts(Context context, int pageIndex, int pageSize) throws Exception {
		String res = APIHelper.post(context, "xiaozu/topic/digestlist/", pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		return readPage(res, null, new TypeToken<List<TopicInfoModel>>() {
		});
	}

	/**
	 * The list's JSON ([TribeListModel]) is written to cacheFile when one is given.
	 */
	public static List<TribeListModel> getTribeListInfo(Context context, File cacheFile) throws Exception {
		String res = APIHelper.post(context, "xiaozu/tribe/list/", new HashMap<String, Object>(),
				SpManager.getCookie(context));
		// Uses readList, not readPage: when the parse gives null it is returned as is, so callers
		// of the tribe and group lists must handle null, unlike the paged calls.
		return readList(res, cacheFile, new TypeToken<List<TribeListModel>>() {
		});
	}

	/**
	 * The list's JSON ([GroupModel]) is written to cacheFile when one is given.
	 */
	public static List<GroupModel> getGroupListInfo(Context context, String tribeId, File cacheFile) throws Exception {
		// tribeId is appended as given with no encoding; for example "3" posts to
		// xiaozu/group/list/3.
		String res = APIHelper.post(context, "xiaozu/group/list/" + tribeId, new HashMap<String, Object>(),
				SpManager.getCookie(context));
		return readList(res, cacheFile, new TypeToken<List<GroupModel>>() {
		});
	}

	public static TopicInfoModel getTopicDetail(Context context, int tid) throws Exception {
		// The id becomes the last path segment; tid 15 posts to xiaozu/topic/detail/15 with an
		// empty body.
		String res = APIHelper.post(context, "xiaozu/topic/detail/" + tid, new HashMap<String, Object>(),
				SpManager.getCookie(context));
		return GsonHelper.jsonToObject(res, TopicInfoModel.class);
	}

	public static TopicInfoModel getActivityDetail(Context context, int id) throws Exception {
		String res = APIHelper.post(context, "xiaozu/activity/detail/" + id, new HashMap<String, Object>(),
				SpManager.getCookie(context));
		// Activities parse into the same TopicInfoModel as topics, so one model type serves both
		// detail screens.
		return GsonHelper.jsonToObject(res, TopicInfoModel.class);
	}

	public static List<ReplyModel> getTopicReplies(Context context, int tid, int pageIndex, int pageSize)
			throws Exception {
		// The id goes in the path and the paging in the body; page 1 holds the oldest replies.
		String res = APIHelper.post(context, "xiaozu/topic/replies/" + tid, pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		return readPage(res, null, new TypeToken<List<ReplyModel>>() {
		});
	}

	public static List<ReplyModel> getActivityReplies(Context context, int id, int pageIndex, int pageSize)
			throws Exception {
		String res = APIHelper.post(context, "xiaozu/activity/replies/" + id, pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		return readPage(res, null, new TypeToken<List<ReplyModel>>() {
		});
	}

	static Map<String, String> pageParams(int pageIndex, int pageSize) {
		Map<String, String> params = new HashMap<String, String>();
		// Both values go as decimal text, so page 2 of 20 sends pageindex=2 and pagesize=20. A new
		// map is built on every call, so a caller can add keys without touching another request's
		// parameters.
		params.put("pageindex", String.valueOf(pageIndex));
		params.put("pagesize", String.valueOf(pageSize));
		return params;
	}

	/**
	 * A parsed list is written to cacheFile when one is given; an empty reply gives null.
	 */
	static <T> List<T> readList(String res, File cacheFile, TypeToken<List<T>> type) {
		// Gson needs the TypeToken to know the element type, because List<T> alone is erased at
		// runtime.
		List<T> list = GsonHelper.jsonToObject(res, type);
		// The cache is written only after a parse that gave a list, so a reply that did not parse
		// never replaces the last good copy.
		if (list != null && cacheFile != null) {
			// The raw reply text is stored rather than a re-serialised list, so reading the cache
			// back needs the same TypeToken.
			CacheDirUtil.saveString(cacheFile, res);
		}
		return list;
	}

	/**
	 * Paged lists: an empty reply gives an empty page.
	 */
	static <T> List<T> readPage(String res, File cacheFile, TypeToken<List<T>> type) {
		List<T> list = readList(res, cacheFile, type);
		// Null becomes a fresh empty ArrayList, so paging callers can check the size or append
		// without a null test; nothing is cached in that case.
		return list == null ? new ArrayList<T>() : list;
	}
}
