/*
 * Compile-time switches: OpenFeint and accelerometer off, multitouch on, mono audio at 22050 Hz,
 * plus a Twitter account name.
 */
package com.dradavex.hamsterfree;

public class MyConsts
{
	public static final boolean OPENFEINT = false;
	
	public static final boolean MULTITOUCH = true;
	public static final boolean ACCELEROMETER = false;
 	
	// Audio
	public static final boolean AUDIO_STEREO = false;
	public static final int AUDIO_SAMPLE_RATE = 22050;
	
	public static final String TWITTER_ACCT = "big_blue_bubble";
}
