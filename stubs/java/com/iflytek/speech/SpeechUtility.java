/*
 * Plain stand-in for the iFlytek speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package com.iflytek.speech;

import android.content.Context;

/**
 * 语音服务的应用设置。
 */
public class SpeechUtility {

	private static SpeechUtility utility;
	private String appid;

	private SpeechUtility() {
	}

	public static synchronized SpeechUtility getUtility(Context context) {
		if (utility == null) {
			utility = new SpeechUtility();
		}
		return utility;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	/** 语音组件（com.iflytek.speechcloud）的下载地址。 */
	public String getComponentUrl() {
		return "market://details?id=com.iflytek.speechcloud";
	}
}
