/*
 * Plays an in-memory PCM buffer through a streaming AudioTrack on a worker thread. The state goes
 * from UNINIT to PREPARE (prepare), to PLAYING (play) and PAUSE, back to PREPARE on stop or at the
 * end of data, and to UNINIT on release. Every change is posted to the handler. mPlayOffset is the
 * byte position: the worker writes chunks from it and advances it. pause and stop change the state
 * under the lock and then join the worker outside it, because the worker needs the same lock to
 * finish.
 */
package com.fenmetia.audio.track;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

/**
 * 用AudioTrack在线程里播放PCM数据;每次状态改变都向handler发送what 16,obj为新状态(Integer)
 */
public class AudioPlayer implements PlayState {
	public static final int STATE_MSG_ID = 16;

	private Handler mHandler;
	private AudioParam mAudioParam;
	private byte[] mData;
	private AudioTrack mAudioTrack;
	private int mPrimePlaySize;
	/**
	 * Volatile because the worker reads it in its loop without the lock.
	 */
	private volatile int mPlayOffset = 0;
	private volatile int mPlayState = MPS_UNINIT;
	private Thread mPlayThread;

	public AudioPlayer(Handler handler) {
		mHandler = handler;
	}

	public void setAudioParam(AudioParam audioParam) {
		mAudioParam = audioParam;
	}

	public void setDataSource(byte[] data) {
		mData = data;
	}

	/**
	 * 建立AudioTrack;暂停后再调用则保持播放位置
	 */
	public synchronized void prepare() {
		// Does nothing until both data and parameters are set, or while playing.
		if (mData == null || mAudioParam == null || mPlayState == MPS_PLAYING)
			return;
		// An existing track is reused, so preparing again after a pause keeps the offset.
		if (mAudioTrack == null) {
			int minBufSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency,
					mAudioParam.mChannel, mAudioParam.mSampBit);
			// Each write is one minimum buffer. The track gets twice that, so one chunk can queue
			// while another plays.
			mPrimePlaySize = minBufSize;
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency,
					mAudioParam.mChannel, mAudioParam.mSampBit, minBufSize * 2,
					AudioTrack.MODE_STREAM);
		}
		setPlayState(MPS_PREPARE);
	}

	/**
	 * 从当前位置开始播放
	 */
	public synchronized void play() {
		// Needs a prior prepare. A second play while playing is ignored.
		if (mAudioTrack == null || mPlayState == MPS_PLAYING)
			return;
		setPlayState(MPS_PLAYING);
		mPlayThread = new PlayThread();
		mPlayThread.start();
	}

	/**
	 * 暂停,保留播放位置
	 */
	public void pause() {
		synchronized (this) {
			if (mPlayState != MPS_PLAYING)
				return;
			setPlayState(MPS_PAUSE);
		}
		// The join must stay outside the synchronized block: the worker's final block takes this
		// lock, so joining while holding it would deadlock.
		joinPlayThread();
	}

	/**
	 * 停止,播放位置回到开头
	 */
	public void stop() {
		synchronized (this) {
			if (mPlayState != MPS_PLAYING && mPlayState != MPS_PAUSE)
				return;
			setPlayState(MPS_PREPARE);
		}
		joinPlayThread();
		// Reset after the join so the worker's last offset update cannot overwrite it.
		mPlayOffset = 0;
	}

	public void release() {
		// Stopping first ends the worker before its track is released.
		stop();
		synchronized (this) {
			if (mAudioTrack != null) {
				mAudioTrack.release();
				mAudioTrack = null;
			}
			if (mPlayState != MPS_UNINIT)
				setPlayState(MPS_UNINIT);
		}
	}

	public int getPlayState() {
		return mPlayState;
	}

	/**
	 * 已播放的字节数
	 */
	public int getPlayOffset() {
		return mPlayOffset;
	}

	/**
	 * Acts as a seek: the worker reads the new offset at its next chunk.
	 */
	public synchronized void setPlayOffset(int offset) {
		mPlayOffset = offset;
	}

	private void setPlayState(int state) {
		mPlayState = state;
		// Runs on whichever thread changes the state, including the worker at the end of data.
		mHandler.sendMessage(mHandler.obtainMessage(STATE_MSG_ID, Integer.valueOf(state)));
	}

	private void joinPlayThread() {
		Thread thread = mPlayThread;
		if (thread == null)
			return;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Cleared so a later pause or stop with no live worker returns at once.
		mPlayThread = null;
	}

	private class PlayThread extends Thread {
		@Override
		public void run() {
			// Local copies keep the loop on the track and data it started with.
			AudioTrack track = mAudioTrack;
			byte[] data = mData;
			track.play();
			while (mPlayState == MPS_PLAYING) {
				int offset = mPlayOffset;
				if (offset >= data.length)
					break;
				// With 10000 bytes and 4096-byte chunks, the writes are 4096, 4096 and 1808 bytes.
				int size = Math.min(mPrimePlaySize, data.length - offset);
				// In stream mode the write blocks until the track takes the bytes, which paces the
				// loop to playback speed.
				track.write(data, offset, size);
				synchronized (AudioPlayer.this) {
					// a seek (setPlayOffset) during the write wins
					if (mPlayOffset == offset)
						mPlayOffset = offset + size;
				}
			}
			// Holding the lock makes the end-of-data check atomic with pause or stop changing the
			// state.
			synchronized (AudioPlayer.this) {
				if (mPlayState == MPS_PLAYING) {
					// end of data: ready to play again from the start
					track.stop();
					mPlayOffset = 0;
					setPlayState(MPS_PREPARE);
					return;
				}
			}
			// Reached after pause or stop: queued audio is dropped, and the offset stays where the
			// loop left it.
			track.pause();
			track.flush();
		}
	}
}
