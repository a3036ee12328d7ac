package com.playhaven.src.common;

import android.app.Activity;
import android.os.Build;

/** Stand-in for PlayHaven's settings (the service is not rebuilt): keys and device details. */
public class PHConstants {
	static String token;
	static String secret;
	static String device;

	public static void setKeys(String token, String secret) {
		PHConstants.token = token;
		PHConstants.secret = secret;
	}

	public static void findDeviceInfo(Activity activity) {
		device = Build.MODEL + " " + Build.VERSION.RELEASE;
	}
}
