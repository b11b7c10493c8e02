/*
 * Callback interface that is notified when playback has completed.
 */
package com.fenmetia.audio.track;

public interface IPlayComplete {
	void onPlayComplete();
}
