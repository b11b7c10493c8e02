/*
 * Plain holder for channel, frequency and sample-bit values, kept as public mutable fields.
 */
package com.fenmetia.audio.track;

public class AudioParam {
	public int mChannel;
	public int mFrequency;
	public int mSampBit;
}
