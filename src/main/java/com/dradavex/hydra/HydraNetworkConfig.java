package com.dradavex.hydra;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class HydraNetworkConfig {
	public String	APP_TAG;
	public GLSurfaceView surface;
	public Context context;
}
