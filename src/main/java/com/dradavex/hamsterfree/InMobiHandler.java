/*
 * loadAd only raises a flag, so hasAd is true at once. displayAd shows PlaceholderAd on the UI
 * thread and clears the flag only when show succeeded, so a failed display keeps the ad for
 * another try.
 */
package com.dradavex.hamsterfree;

import android.util.Log;

import standin.PlaceholderAd;

/**
 * Stands in for the InMobi network, whose SDK is not here: a loaded interstitial is one plain
 * placeholder, and the game hears when it closes.
 */
class InMobiHandler {
	private final MyActivity mActivity;
	/**
	 * volatile because the UI-thread task clears it while other threads read it through hasAd.
	 */
	private volatile boolean mLoaded;

	InMobiHandler(MyActivity activity) {
		mActivity = activity;
	}

	void loadAd() {
		mLoaded = true;
	}

	boolean hasAd() {
		return mLoaded;
	}

	void displayAd() {
		if (!mLoaded) {
			Log.e(MyLib.APP_TAG, "No InMobi ad loaded");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (PlaceholderAd.show(mActivity, "InMobi", new Runnable() {
					public void run() {
						MyLib.setInmobiClosed();
					}
				})) mLoaded = false;
			}
		});
	}
}
