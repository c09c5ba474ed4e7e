/*
 * Read-only Gson model of one reply: every field is filled from the JSON and only getters are
 * declared, so a reply is not changed after parsing.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * A reply on a topic or an activity (PostID). RootID is the thread's first reply and PID the reply
 * answered, both 0 for a reply to the post itself. CreateTime is "yyyy-MM-dd HH:mm:ss".
 */
public class ReplyModel {
	@Expose
	private int ID;
	@Expose
	private int PostID;
	@Expose
	private int RootID;
	@Expose
	private int PID;
	@Expose
	private int UserID;
	@Expose
	private String UserName;
	@Expose
	private String Content;
	@Expose
	private String CreateTime;

	public int getID() {
		return ID;
	}

	public int getPostID() {
		return PostID;
	}

	public int getRootID() {
		return RootID;
	}

	public int getPID() {
		return PID;
	}

	public int getUserID() {
		return UserID;
	}

	public String getUserName() {
		return UserName;
	}

	public String getContent() {
		return Content;
	}

	/**
	 * Returned as the server's string; any conversion to a date is left to the caller.
	 */
	public String getCreateTime() {
		return CreateTime;
	}
}
