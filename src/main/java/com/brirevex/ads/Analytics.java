/*
 * Turns each analytics call into one informational log line under Ads.LOGTAG, with the current
 * campaign in brackets. Every entry point formats its arguments as text and passes them to report,
 * which writes the line only while at least one of the two enable flags is set. The static fields
 * are settings that other code assigns.
 */
package com.brirevex.ads;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics services (Google Analytics and Mixpanel), which are not rebuilt here:
 * each report is one log line under the "Brirevex" tag, made only while a service is enabled in
 * the settings that Ads.loadConfig reads.
 */
class Analytics {
	static int ANALYTICS_DISPATCH_INTERVAL = 60;
	static int ANALYTICS_SAMPLE_RATE = 100;
	static String ANALYTICS_ID = "";
	static int ANALYTICS_CUSTOM_VAR_SCOPE = 3;
	static boolean GOOGLE_ANALYTICS_ENABLED = false;
	static boolean MIXPANEL_ANALYTICS_ENABLED = false;
	static String MIXPANEL_TOKEN = "";
	static int MIXPANEL_SAMPLE_RATE = 100;

	static void prepareAnalytics() {
		report("prepare", "id=" + ANALYTICS_ID + " dispatch=" + ANALYTICS_DISPATCH_INTERVAL + "s");
	}

	/**
	 * attributes is printed through its toString, so a null map shows as null.
	 */
	static void event(String name, Map<String, ?> attributes) {
		report("event", name + " " + attributes);
	}

	/** A page view, sampled at ANALYTICS_SAMPLE_RATE percent. */
	static void pageView(String path) {
		// nextInt(100) gives 0 to 99, so a rate of 100 always passes and 0 never does. A rate of
		// 25 passes about one call in four.
		if (Ads.mRandom.nextInt(100) < ANALYTICS_SAMPLE_RATE) pageViewAlways(path);
	}

	static void pageViewAlways(String path) {
		report("pageview", path);
	}

	static void logDownloadError(String url, Exception e) {
		report("downloaderror", url + " " + e);
	}

	static void reportAudioStart(int duration, String name) {
		report("audiostart", name + " " + duration + "ms");
	}

	static void reportAudioAbort(String reason) {
		report("audioabort", reason);
	}

	static void reportVolumeChange(int change) {
		report("volumechange", change + "%");
	}

	static void reportLargestShake(int accel) {
		report("largestshake", Integer.toString(accel));
	}

	static void reportException(Throwable exception) {
		report("exception", String.valueOf(exception));
	}

	/**
	 * This is the only gate: with both flags false nothing is logged, even for a page view that
	 * passed sampling.
	 */
	private static void report(String kind, String text) {
		if (GOOGLE_ANALYTICS_ENABLED || MIXPANEL_ANALYTICS_ENABLED)
			Log.i(Ads.LOGTAG, "Analytics " + kind + " [" + Ads.mCurrentCampaign + "]: " + text);
	}
}
