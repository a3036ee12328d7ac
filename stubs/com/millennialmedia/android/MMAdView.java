package com.millennialmedia.android;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Hashtable;

import standin.PlaceholderAd;

/** Stand-in for Millennial Media's ad view (the ad network is not rebuilt): a placeholder ad. */
public class MMAdView extends FrameLayout {
	final String apid;
	final String adType;
	final boolean testMode;

	public MMAdView(Activity context, String apid, String adType, boolean testMode, Hashtable<String, String> metaData) {
		super(context);
		this.apid = apid;
		this.adType = adType;
		this.testMode = testMode;
	}

	/** Asks for an ad, which shows at once. */
	public void callForAd() {
		PlaceholderAd.show(getContext(), "Millennial Media", null);
	}
}
