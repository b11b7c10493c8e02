/*
 * Holds one meeting's display data: title, link, key, owner name, status, comment count and
 * publish date. A nested MeetingType carries a type code, an attachment and a second author uid.
 * Values are only stored and returned; no accessor checks or converts them.
 */
package com.fenmetia.app.bean;

import java.io.Serializable;

/**
 * 会议实体类
 */
@SuppressWarnings("serial")
public class Meeting extends Entity {

	private String title;
	private String url;
	private String key;
	private String username;
	private int status;
	private int commentCount;
	private String pubDate;
	/**
	 * Created with each Meeting, so getNewType never returns null. Callers set its public fields
	 * directly. As an inner class, each instance holds a reference to its Meeting.
	 */
	private MeetingType newType = new MeetingType();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public MeetingType getNewType() {
		return newType;
	}

	public class MeetingType implements Serializable {
		public int type;
		public String attachment;
		public int authoruid2;
	}
}
