/*
 * Plain stand-in for the iFlytek speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package com.iflytek.speech;

import android.os.RemoteException;

/**
 * 听写回调。
 */
public interface RecognizerListener {

	public void onVolumeChanged(int volume) throws RemoteException;

	public void onResult(RecognizerResult result, boolean isLast) throws RemoteException;

	public void onError(int errorCode) throws RemoteException;

	public void onEndOfSpeech() throws RemoteException;

	public void onBeginOfSpeech() throws RemoteException;

	/** 回调的基类，调用方继承它实现各回调。 */
	public static abstract class Stub implements RecognizerListener {
	}
}
