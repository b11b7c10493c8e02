/*
 * Int constants for player states: uninitialized, prepare, playing and pause.
 */
package com.fenmetia.audio.track;

public interface PlayState {
	int MPS_UNINIT = 0;
	int MPS_PREPARE = 1;
	int MPS_PLAYING = 2;
	int MPS_PAUSE = 3;
}
