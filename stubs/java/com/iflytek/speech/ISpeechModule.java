/*
 * Plain stand-in for the iFlytek speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package com.iflytek.speech;

/**
 * 语音模块，InitListener.onInit 收到的对象。
 */
public interface ISpeechModule {
}
