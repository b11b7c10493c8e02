/*
 * Plain stand-in for the USC speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package cn.gardario.pro;

import java.util.List;

import cn.gardario.common.USCError;

/**
 * USCRecognizer 的识别回调。
 */
public interface USCRecognizerListener {

	public void onResult(String result, boolean isLast);

	public void onEnd(USCError error);

	public void onVADTimeout();

	public void onUpdateVolume(int volume);

	public void onUploadUserData(USCError error);

	public void onRecognizerStart();

	public void onRecordingStop(List<byte[]> audioData);

	public void onSpeechStart();
}
