/*
 * Fetches pages of groups, either the ones the user joined or all of them. Each method posts the
 * shared paging parameters from TopicAPI.pageParams with the stored cookie. It then hands the
 * reply to TopicAPI.readPage, which parses it, writes the raw text to the cache file when one is
 * passed, and never returns null. Only the joined-groups call also copies its page into the local
 * ClassAndStyleDao table.
 */
package com.mirevo.application.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.GroupModel;

import java.io.File;
import java.util.List;

/**
 * Group ("圈子") lists. Paths (POST to Const.API_BASE + path), params, Data; (login) = needs the
 * cookie, else Code "401":
 * - xiaozu/my/groups/          (login) pageindex, pagesize -> [GroupModel] the groups the user joined
 * - xiaozu/group/filterlist/   pageindex, pagesize         -> [GroupModel] every group
 */
public class GroupAPI {

	/**
	 * The user's groups; the page's JSON ([GroupModel]) is written to cacheFile and the groups are
	 * kept in the local table that ClassAndStyleDao.GetAllGroup reads.
	 */
	public static List<GroupModel> getMyGroupList(Context context, int pageIndex, int pageSize, File cacheFile)
			throws Exception {
		// Defaults saveCache to true, so cacheFile is written whenever the page parses into a
		// list.
		return getMyGroupList(context, pageIndex, pageSize, cacheFile, true);
	}

	/**
	 * As above; saveCache false leaves cacheFile unwritten.
	 */
	public static List<GroupModel> getMyGroupList(Context context, int pageIndex, int pageSize, File cacheFile,
			boolean saveCache) throws Exception {
		String res = APIHelper.post(context, "xiaozu/my/groups/", TopicAPI.pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		// Passing null instead of cacheFile is how saveCache false skips the write, because
		// readList only writes when the file is non-null and the parse gave a list.
		List<GroupModel> list = TopicAPI.readPage(res, saveCache ? cacheFile : null,
				new TypeToken<List<GroupModel>>() {
				});
		// The flag is true only for page 1, so saveGroups can tell a first page from later pages.
		// An empty page still reaches it, and if the post threw, the table is left untouched.
		new ClassAndStyleDao(context).saveGroups(list, pageIndex == 1);
		return list;
	}

	/**
	 * Every group; saveCache false leaves cacheFile unwritten.
	 */
	public static List<GroupModel> getGroupListFilter(Context context, int pageIndex, int pageSize, File cacheFile,
			boolean saveCache) throws Exception {
		String res = APIHelper.post(context, "xiaozu/group/filterlist/", TopicAPI.pageParams(pageIndex, pageSize),
				SpManager.getCookie(context));
		// Unlike getMyGroupList, this leaves the local group table alone; only the optional cache
		// file is written.
		return TopicAPI.readPage(res, saveCache ? cacheFile : null, new TypeToken<List<GroupModel>>() {
		});
	}
}
