/*
 * Receives callbacks from the AppsSavvy ad manager. setContext must be called before any ad runs,
 * since every callback uses mActivity.
 */
package com.dradavex.hamsterfree;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.appssavvy.sdk.manager.ASVAdManager;

/**
 * Listens to AppsSavvy's ads: the game's music is muted while one runs, its click-through opens
 * in a viewer, and when it ends the volume comes back and the game hears of it.
 */
class AppssavvyHandler implements ASVAdManager.ASVAdListener {
	private MyActivity mActivity;

	public void setContext(MyActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onAdStart(String siteId) {
		mActivity.muteVolume();
	}

	@Override
	public void onAdClick(String url) {
		// The click URL opens in whatever app handles ACTION_VIEW for it.
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void onAdEnd(String siteId) {
		mActivity.setVolumeNormal();
		MyLib.setAppssavvyClosed();
	}

	@Override
	public void onAdError(String message) {
		Log.e(MyLib.APP_TAG, "AppsSavvy: " + message);
		// An error is treated as the ad ending, so the volume comes back and the game is not left
		// waiting for a close.
		onAdEnd(null);
	}
}
