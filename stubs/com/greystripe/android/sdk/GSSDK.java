package com.greystripe.android.sdk;

import android.content.Context;

import standin.PlaceholderAd;

/** Stand-in for Greystripe's SDK (the ad network is not rebuilt): a placeholder full-screen ad. */
public class GSSDK {
	private static GSSDK sInstance;
	final String appId;

	private GSSDK(String appId) {
		this.appId = appId;
	}

	public static GSSDK initialize(Context context, String appId) {
		if (sInstance == null) sInstance = new GSSDK(appId);
		return sInstance;
	}

	/** @return whether the ad showed */
	public boolean displayAd(Context context) {
		return PlaceholderAd.show(context, "Greystripe", null);
	}
}
