/*
 * All state is static and is touched only on the UI thread, since every entry point posts to
 * sGroup. setViewGroup must run before any of them. loadAd replaces the current WebView and
 * reports through loaded once the page settles. showAd attaches a loaded view, and destroyAd
 * detaches and destroys it.
 */
package com.dradavex.hamsterfree;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The house ad: a banner page from the house_ad_url setting, shown in a strip across the top of
 * the game's layout. The game hears whether one is loaded through MyLib.setAndroidAdLoaded.
 */
class BBBAdView {
	/** Height of the strip, in dips. */
	static final int AD_HEIGHT = 52;

	private static ViewGroup sGroup;
	private static Context sContext;
	private static WebView sView;
	/**
	 * Mirrors the last value passed to MyLib.setAndroidAdLoaded.
	 */
	private static boolean sLoaded;

	static void setViewGroup(ViewGroup group, Context context) {
		sGroup = group;
		sContext = context;
	}

	/** Loads the ad, trying up to numTimes times. */
	static void loadAd(final int numTimes) {
		sGroup.post(new Runnable() {
			public void run() {
				// Removing the old view reports not loaded if it was loaded, so the game never
				// counts a discarded ad.
				removeView();
				final String url = sContext.getString(R.string.house_ad_url);
				sView = new WebView(sContext);
				sView.setWebViewClient(new WebViewClient() {
					// Example: numTimes 3 allows the first load and two reloads, and a third
					// failure reports not loaded; numTimes 1 or 0 allows no reload.
					private int mTries = numTimes;
					private boolean mFailed;

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Log.d(MyLib.APP_TAG, "House ad failed to load: " + description);
						// This only marks the failure; onPageFinished acts on it.
						mFailed = true;
					}

					@Override
					public void onPageFinished(WebView view, String finished) {
						if (!mFailed) {
							loaded(true);
						} else if (--mTries > 0) {
							mFailed = false;
							view.loadUrl(url);
						} else {
							loaded(false);
						}
					}
				});
				sView.loadUrl(url);
			}
		});
	}

	static void showAd() {
		sGroup.post(new Runnable() {
			public void run() {
				// Skipped when nothing is loaded or the view is already attached, so repeated
				// calls add it once.
				if (sView == null || !sLoaded || sView.getParent() != null) return;
				sGroup.addView(sView);
				// The game's layout places only its GL view, so the strip is placed here.
				int height = Math.round(AD_HEIGHT * sContext.getResources().getDisplayMetrics().density);
				sView.layout(0, 0, sGroup.getWidth(), height);
			}
		});
	}

	static void destroyAd() {
		sGroup.post(new Runnable() {
			public void run() {
				removeView();
			}
		});
	}

	private static void removeView() {
		if (sView == null) return;
		sGroup.removeView(sView);
		sView.destroy();
		sView = null;
		if (sLoaded) loaded(false);
	}

	private static void loaded(boolean loaded) {
		sLoaded = loaded;
		MyLib.setAndroidAdLoaded(loaded);
	}
}
