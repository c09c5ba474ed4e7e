/*
 * Reply record with getters only. Nothing in this class sets its fields, so they start at 0 or
 * null.
 */
package com.mirevo.application.model;

public class ReplyMsgModel {
	private int id;
	private String postSimple;
	private String replyContent;
	private String replyTime;
	private int replyState;

	public int getId() {
		return id;
	}

	public String getPostSimple() {
		return postSimple;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public int getReplyState() {
		return replyState;
	}

}
