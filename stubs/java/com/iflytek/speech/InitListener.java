/*
 * Plain stand-in for the iFlytek speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package com.iflytek.speech;

/**
 * 识别对象初始化回调。
 */
public interface InitListener {

	public void onInit(ISpeechModule module, int code);
}
