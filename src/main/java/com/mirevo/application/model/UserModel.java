/*
 * Read-only Gson model of the signed-in user's ID and name, shared by the login, register and
 * user-info replies.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * The signed-in user (login, register, getuserinfo).
 */
public class UserModel {
	@Expose
	private int UserID;
	@Expose
	private String UserName;

	public int getUserID() {
		return UserID;
	}

	public String getUserName() {
		return UserName;
	}
}
