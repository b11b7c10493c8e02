/*
 * Plain mutable holder of an int index, two int values bgMS and edMS, and a content string, with
 * no logic beyond getters and setters.
 */
package com.fenmetia.app.bean;

public class ReporterJson {
	private int index;

	private int bgMS;

	private int edMS;

	private String content;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getBgMS() {
		return bgMS;
	}

	public void setBgMS(int bgMS) {
		this.bgMS = bgMS;
	}

	public int getEdMS() {
		return edMS;
	}

	public void setEdMS(int edMS) {
		this.edMS = edMS;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
