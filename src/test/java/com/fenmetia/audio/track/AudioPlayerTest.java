/*
 * Plays a PCM buffer through AudioPlayer on Robolectric's shadow AudioTrack. It checks the play
 * states posted to the handler and how the play offset survives pause, prepare, stop and the end
 * of the data. A write listener holds each AudioTrack write, so the playing thread stops after a
 * known number of chunks.
 */
package com.fenmetia.audio.track;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenmetia.recordbook.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/**
	 * hold keeps writes blocked while playing; writing is set on the player's thread and polled by
	 * the test, hence volatile.
	 */
	private volatile boolean hold = true, writing;
	private AudioPlayer player;

	@Test
	public void statesOffsetKeptOnPauseAndMessage16() throws Exception {
		final List<Integer> states = new ArrayList<Integer>();
		player = new AudioPlayer(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AudioPlayer.STATE_MSG_ID)
					states.add((Integer) msg.obj);
			}
		});
		AudioParam param = new AudioParam();
		param.mFrequency = 16000;
		param.mChannel = 2;
		param.mSampBit = 2;
		player.setAudioParam(param);
		byte[] data = new byte[1 << 20];
		player.setDataSource(data);
		// Offsets below are asserted in multiples of this size, one per gated write.
		int chunk = AudioTrack.getMinBufferSize(16000, 2, 2);
		// writes take no time here: each one waits while the test holds playback, so pause() lands
		// after a known number of chunks
		ShadowAudioTrack.OnAudioDataWrittenListener gate = (t, b, f) -> {
			writing = true;
			while (hold && player.getPlayState() == PlayState.MPS_PLAYING)
				Thread.yield();
		};
		ShadowAudioTrack.addAudioDataListener(gate);
		try {
			player.prepare();
			player.play();
			TestSupport.waitUntil(() -> writing);
			player.pause();
			assertEquals(PlayState.MPS_PAUSE, player.getPlayState());
			assertEquals(chunk, player.getPlayOffset());
			player.prepare();
			assertEquals(chunk, player.getPlayOffset());
			writing = false;
			player.play();
			TestSupport.waitUntil(() -> writing);
			player.pause();
			assertEquals(2 * chunk, player.getPlayOffset());
			player.stop();
			assertEquals(0, player.getPlayOffset());

			hold = false;
			// Half a chunk before the end, the data runs out, playback returns to MPS_PREPARE and
			// the offset resets to 0.
			player.setPlayOffset(data.length - chunk / 2);
			player.prepare();
			player.play();
			TestSupport.waitUntil(() -> player.getPlayState() == PlayState.MPS_PREPARE);
			assertEquals(0, player.getPlayOffset());
			player.release();
			shadowOf(Looper.getMainLooper()).idle();
			// Traced: prepare 1, play 2, pause 3, twice; stop 1; prepare 1, play 2, end of data 1;
			// release 0. Idling the main looper first delivers the posted messages.
			assertEquals(Arrays.asList(1, 2, 3, 1, 2, 3, 1, 1, 2, 1, 0), states);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(gate);
		}
	}
}
