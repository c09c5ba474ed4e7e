/*
 * Read-only Gson model of a topic or an activity, shared by the list and the detail responses;
 * only getters are declared.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * A topic or an activity. Lists send Content as a short summary; the detail calls send it whole
 * with Images. Two models are equal when their IDs are.
 */
public class TopicInfoModel {
	@Expose
	private int ID;
	@Expose
	private int GroupID;
	@Expose
	private String GroupName;
	@Expose
	private String Title;
	@Expose
	private String Content;
	@Expose
	private String[] Images;
	@Expose
	private int UserID;
	@Expose
	private String UserName;
	@Expose
	private String CreateTime;
	@Expose
	private int ReplyCount;

	public int getID() {
		return ID;
	}

	public int getGroupID() {
		return GroupID;
	}

	public String getGroupName() {
		return GroupName;
	}

	public String getTitle() {
		return Title;
	}

	public String getContent() {
		return Content;
	}

	public String[] getImages() {
		return Images;
	}

	public int getUserID() {
		return UserID;
	}

	public String getUserName() {
		return UserName;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public int getReplyCount() {
		return ReplyCount;
	}

	@Override
	public boolean equals(Object o) {
		// Only ID is compared, so a list entry with a short Content equals the full detail model
		// of the same topic, even when the reply counts differ.
		return o instanceof TopicInfoModel && ((TopicInfoModel) o).ID == ID;
	}

	@Override
	public int hashCode() {
		// Uses the ID as the hash, consistent with equals.
		return ID;
	}
}
