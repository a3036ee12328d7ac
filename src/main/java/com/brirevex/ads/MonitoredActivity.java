/*
 * Subclasses inherit the calls to Ads, each made after the superclass step; a subclass overriding
 * onResume or onPause must call super to keep them.
 */
package com.brirevex.ads;

import android.app.Activity;

/**
 * Base of the app's activities: tells Ads of each resume and pause, so that the SDK knows whether
 * the app is visible.
 */
public class MonitoredActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		Ads.onResumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Ads.onPauseActivity(this);
	}

	/** Closes this screen. */
	public void destroy() {
		finish();
	}
}
