/*
 * Gson model of a group as the server sends it, plus a Logo field that callers set by hand.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * A group ("圈子"). Logo is not sent by the server: it is the drawable id of a local tile such as
 * the "more" tile, and 0 for server groups, which show LogoUrl.
 */
public class GroupModel {
	@Expose
	private int GroupID;
	@Expose
	private String Name;
	@Expose
	private String Description;
	@Expose
	private String LogoUrl;
	@Expose
	private int MemberCount;
	@Expose
	private int TopicCount;
	/**
	 * Stays 0 unless setLogo is called, since the server leaves it out.
	 */
	@Expose
	private int Logo;

	public int getGroupID() {
		return GroupID;
	}

	/**
	 * Only ID, name and Logo can be set; the other fields come from the parsed JSON alone.
	 */
	public void setGroupID(int GroupID) {
		this.GroupID = GroupID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public String getDescription() {
		return Description;
	}

	public String getLogoUrl() {
		return LogoUrl;
	}

	public int getMemberCount() {
		return MemberCount;
	}

	public int getTopicCount() {
		return TopicCount;
	}

	public int getLogo() {
		return Logo;
	}

	public void setLogo(int Logo) {
		this.Logo = Logo;
	}
}
