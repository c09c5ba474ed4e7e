/*
 * A plain bean that carries the four values of a share. Each field starts null, is filled only
 * through its setter with no checks, and its getter returns exactly what was set.
 */
package com.mirevo.application;

/**
 * What a share carries: a title, a summary, the link the share points at and a picture's url.
 * MirevoShare sends it.
 */
public class ShareEntity {

	private String title;
	private String summary;
	private String targetUrl;
	private String imgUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
