/*
 * Plain stand-in for the iFlytek speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package com.iflytek.speech;

import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

/**
 * 听写对象。听写期间从 AudioRecord 录音，停止或取消时把听写时长的 16kHz 16bit 单声道 PCM
 * 写入 params 中 asr_audio_path 指定的文件；读不到声音的时段补零。
 */
public class SpeechRecognizer implements ISpeechModule {

	private static final String TAG = "SpeechRecognizer";
	private static final int RATE = 16000;
	private static final int BYTES_PER_MS = RATE * 2 / 1000;

	private String audioPath;
	private AudioRecord record;
	private FileOutputStream out;
	private Thread reader;
	private volatile boolean listening;
	private long startTime;
	private long written;

	public SpeechRecognizer(Context context, InitListener listener) {
		listener.onInit(this, 0);
	}

	/** "params" 为 null 时清空；其中的 asr_audio_path= 指定音频保存路径。 */
	public void setParameter(String key, String value) {
		if (!"params".equals(key)) {
			return;
		}
		audioPath = null;
		if (value != null) {
			for (String param : value.split(",")) {
				if (param.startsWith("asr_audio_path=")) {
					audioPath = param.substring("asr_audio_path=".length());
				}
			}
		}
	}

	/** 开始听写；上一次听写未结束时先把它写完。 */
	public void startListening(RecognizerListener listener) {
		finish();
		startTime = SystemClock.elapsedRealtime();
		written = 0;
		if (audioPath != null) {
			try {
				out = new FileOutputStream(audioPath);
			} catch (IOException e) {
				Log.e(TAG, "cannot write " + audioPath, e);
			}
		}
		if (out != null) {
			final int size = Math.max(AudioRecord.getMinBufferSize(RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			if (record.getState() == AudioRecord.STATE_INITIALIZED) {
				record.startRecording();
			}
			listening = true;
			reader = new Thread() {
				public void run() {
					byte[] buf = new byte[size];
					while (listening) {
						int n = record.read(buf, 0, buf.length);
						long room = due() - written;
						if (n > 0 && room > 0) {
							write(buf, (int) Math.min(n, room));
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				}
			};
			reader.start();
		}
		try {
			listener.onBeginOfSpeech();
		} catch (RemoteException e) {
			Log.e(TAG, "onBeginOfSpeech", e);
		}
	}

	/** 停止录音，写出音频后回调 onEndOfSpeech。 */
	public void stopListening(RecognizerListener listener) {
		finish();
		try {
			listener.onEndOfSpeech();
		} catch (RemoteException e) {
			Log.e(TAG, "onEndOfSpeech", e);
		}
	}

	/** 取消听写，已录的音频照样写出。 */
	public void cancel(RecognizerListener listener) {
		finish();
	}

	public void destory() {
		finish();
	}

	/** 从开始听写到现在应有的字节数。 */
	private long due() {
		return (SystemClock.elapsedRealtime() - startTime) * BYTES_PER_MS;
	}

	private void write(byte[] buf, int len) {
		written += len;
		try {
			out.write(buf, 0, len);
		} catch (IOException e) {
			Log.e(TAG, "write " + audioPath, e);
		}
	}

	/** 结束本次听写：停止录音，把文件补零到听写时长并关闭。 */
	private void finish() {
		if (out == null) {
			return;
		}
		listening = false;
		try {
			reader.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			record.stop();
		}
		record.release();
		byte[] zeros = new byte[3200];
		long room;
		while ((room = due() - written) > 0) {
			write(zeros, (int) Math.min(zeros.length, room));
		}
		try {
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "close " + audioPath, e);
		}
		out = null;
		record = null;
		reader = null;
	}
}
