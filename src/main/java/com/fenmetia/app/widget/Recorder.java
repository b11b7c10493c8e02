/*
 * Holds a recorder's state as one of four int constants, along with a settable max amplitude.
 * pausePlayback, stopPlayback and stop change the state only through setState.
 */
package com.fenmetia.app.widget;

import android.content.Context;

public class Recorder {

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	public static final int PLAYING_PAUSED_STATE = 3;

	public int state() {
		return mState;
	}

	public static final int NO_ERROR = 0;
	public static final int INTERNAL_ERROR = 2;
	public static final int STORAGE_ACCESS_ERROR = 1;
	public static final int IN_CALL_RECORD_ERROR = 3;
	private Context mContext;

	public Recorder(Context context) {
		mContext = context;
		syncStateWithService();
	}

	/**
	 * The field initializer runs before the constructor body, so the state is already IDLE_STATE
	 * when syncStateWithService is called.
	 */
	private int mState = IDLE_STATE;

	public boolean syncStateWithService() {
		return true;
	}

	private int mMaxAmplitude;

	public int getMaxAmplitude() {
		return mMaxAmplitude;
	}

	public void setMaxAmplitude(int maxAmplitude) {
		this.mMaxAmplitude = maxAmplitude;
	}

	public int progress() {
		return 0;
	}

	/**
	 * 
	 * @return float percent playing progress
	 */
	public float playProgress() {
		return 0;
	}

	private long mSampleStart = 0;
	private int mSampleLength = 0; // length of current sample

	public int sampleLength() {
		return mSampleLength;
	}

	public void startPlayback(float percentage) {
	}

	public void pausePlayback() {
		setState(PLAYING_PAUSED_STATE);
	}

	public void stopPlayback() {
		setState(IDLE_STATE);
	}

	/**
	 * Delegates to stopPlayback, so the recorder ends in IDLE_STATE whatever state it was in.
	 */
	public void stop() {
		stopPlayback();
	}

	/**
	 * Returns early on an unchanged state, so signalStateChanged fires only on a real transition.
	 * For example, calling stopPlayback twice after PLAYING_STATE signals only once.
	 */
	public void setState(int state) {
		if (state == mState) {
			return;
		}
		mState = state;
		signalStateChanged(mState);
	}

	private void signalStateChanged(int state) {
	}

	public void setError(int error) {
	}
}
