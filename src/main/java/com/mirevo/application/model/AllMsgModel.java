/*
 * Message summary holding an unread count, title, text and time, all set in the constructor. Only
 * getters follow and the fields are private, so the values never change after construction.
 */
package com.mirevo.application.model;

public class AllMsgModel {
	private int notReadCount;
	private String msgTitle;
	private String msgInfo;
	private String time;
	
	
	public AllMsgModel(int notReadCount,String msgTitle,String msgInfo,String time) {
		this.notReadCount = notReadCount;
		this.msgTitle = msgTitle;
		this.msgInfo = msgInfo;
		this.time = time;
	}

	
	public int getNotReadCount(){
		return notReadCount;
	}
	
	public String getMsgTitle(){
		return msgTitle;
	}
	
	public String getMsgInfo(){
		return msgInfo;
	}
	
	public String getTime(){
		return time;
	}
}
