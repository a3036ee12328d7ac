/*
 * Plain mutable holder of the audio settings, log tag, GL surface and context that HydraGame reads
 * in its constructor.
 */
package com.dradavex.hydra;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class HydraConfig {
	public int		audioMaxSounds;
	public int		audioCachedSounds;
	public int		audioSampleRate;
	public boolean	audioStereo;
	public String	audioAssetLocation;
	public String	APP_TAG;
	public GLSurfaceView surface;
	public Context context;
}
