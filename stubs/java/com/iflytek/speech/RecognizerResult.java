/*
 * Plain stand-in for the iFlytek speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package com.iflytek.speech;

/**
 * 听写结果，内容为 JSON 文本。
 */
public class RecognizerResult {

	private String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
