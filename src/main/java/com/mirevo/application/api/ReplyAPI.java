/*
 * Posts a reply to a topic or to an activity. Both public methods differ only in the path and
 * share save. save packs the post id, the text and the two thread ids into string parameters,
 * sends them with the stored login cookie, and parses the answer into the stored ReplyModel.
 */
package com.mirevo.application.api;

import android.content.Context;

import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ReplyModel;
import com.mirevo.library.helper.GsonHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Replies to posts. Paths (POST to Const.API_BASE + path), params, Data; (login) = needs the
 * cookie, else Code "401":
 * - xiaozu/topic/savereply/     (login) id, content, rootid, pid -> ReplyModel (the stored reply)
 * - xiaozu/activity/savereply/  (login) id, content, rootid, pid -> ReplyModel
 * id is the post (topic or activity) replied to; rootid the first reply of the thread replied in and
 * pid the reply answered (both 0 for a reply to the post itself). The reply is stored on its post
 * (read back by xiaozu/topic/replies/<id> or xiaozu/activity/replies/<id>) with the signed-in
 * user's UserID and UserName. Blank content or an unknown post: Result false, Message.
 */
public class ReplyAPI {

	public static ReplyModel saveTopicPost(Context context, int id, String content, int rootId, int pid)
			throws Exception {
		return save(context, "xiaozu/topic/savereply/", id, content, rootId, pid);
	}

	public static ReplyModel saveActivityPost(Context context, int id, String content, int rootId, int pid)
			throws Exception {
		return save(context, "xiaozu/activity/savereply/", id, content, rootId, pid);
	}

	private static ReplyModel save(Context context, String path, int id, String content, int rootId, int pid)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Ids go as decimal text. For example, answering reply 42 in a thread started by reply 40
		// on topic 7 sends id=7, rootid=40, pid=42.
		params.put("id", String.valueOf(id));
		// The content is sent exactly as given; nothing here checks for blank text, so that case
		// is left to the server's answer.
		params.put("content", content);
		params.put("rootid", String.valueOf(rootId));
		params.put("pid", String.valueOf(pid));
		// No local login check is made before sending, so a missing cookie only shows up in the
		// server's reply.
		String res = APIHelper.post(context, path, params, SpManager.getCookie(context));
		return GsonHelper.jsonToObject(res, ReplyModel.class);
	}
}
