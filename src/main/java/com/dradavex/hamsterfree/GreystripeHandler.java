/*
 * handle relies on MyActivity.showGreystripe returning false when no ad could show; only then is
 * adwhirlRollover called.
 */
package com.dradavex.hamsterfree;

import com.adwhirl.AdWhirlLayout;

/** Shows Greystripe's full-screen ad for AdWhirl; without one, AdWhirl rolls over. */
class GreystripeHandler {
	private final MyActivity mActivity;

	GreystripeHandler(AdWhirlLayout layout, MyActivity activity) {
		mActivity = activity;
	}

	void handle() {
		if (!mActivity.showGreystripe()) mActivity.adwhirlRollover();
	}
}
