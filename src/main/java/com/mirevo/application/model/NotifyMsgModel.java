/*
 * Adds an id and two text fields, why and reason, to the message summary. The four-argument
 * constructor leaves id at 0 and why and reason at null. Only getters follow, so these values are
 * fixed once it is built.
 */
package com.mirevo.application.model;

public class NotifyMsgModel extends AllMsgModel{
	private int id;
	private String why;
	private String reason;
	

	public NotifyMsgModel(int notReadCount, String msgTitle, String msgInfo,
			String time) {
		super(notReadCount, msgTitle, msgInfo, time);
		
	}

	public NotifyMsgModel(int notReadCount, String msgTitle, String msgInfo,
			String time, int id, String why, String reason) {
		super(notReadCount, msgTitle, msgInfo, time);
		this.id = id;
		this.why = why;
		this.reason = reason;
	}

	public int getId(){
		return id;
	}
	
	public String getWhy(){
		return why;
	}
	
	public String getReason(){
		return reason;
	}
	

}
