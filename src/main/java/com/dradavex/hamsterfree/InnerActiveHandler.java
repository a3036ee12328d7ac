/*
 * handle calls PlaceholderAd.show with no close callback, so the game is not told when it closes;
 * a false result triggers adwhirlRollover.
 */
package com.dradavex.hamsterfree;

import com.adwhirl.AdWhirlLayout;

import standin.PlaceholderAd;

/**
 * Stands in for the InnerActive network, whose SDK is not here: its full-screen ad is one plain
 * placeholder. When it cannot show, AdWhirl rolls over to the next network.
 */
class InnerActiveHandler {
	private final MyActivity mActivity;

	InnerActiveHandler(AdWhirlLayout layout, MyActivity activity) {
		mActivity = activity;
	}

	void handle() {
		if (!PlaceholderAd.show(mActivity, "InnerActive", null)) mActivity.adwhirlRollover();
	}
}
