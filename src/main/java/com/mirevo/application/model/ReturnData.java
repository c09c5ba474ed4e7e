/*
 * Read-only holder for the parsed envelope. Data is typed Object, so Gson gives it a generic form
 * (map, list, string, or a number as Double) that callers convert themselves.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * The server's reply envelope: Code ("200", "401", "value_not_found", ...), Result, Message and
 * Data (any JSON value).
 */
public class ReturnData {
	@Expose
	private String Code;
	@Expose
	private boolean Result;
	@Expose
	private String Message;
	@Expose
	private Object Data;

	public String getCode() {
		return Code;
	}

	public String getMessage() {
		return Message;
	}

	public Object getData() {
		return Data;
	}

	public boolean isResult() {
		return Result;
	}
}
