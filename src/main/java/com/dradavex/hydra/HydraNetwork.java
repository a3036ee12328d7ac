/*
 * Bridges native code to the Tapjoy and Playhaven libraries and to the BBBWebView more-games page.
 * The constructor stores itself in a static field so the Tapjoy callback handler can reach it.
 * Each init method creates its handler once and ignores later calls, and the show and update
 * methods do nothing until the matching init has run. Point totals from Tapjoy return through
 * sendTapjoyPoints and are posted onto the GL surface's thread before the native gotTapjoyPoints
 * runs.
 */
package com.dradavex.hydra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.util.Log;

import com.playhaven.src.common.PHConstants;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

public class HydraNetwork {
	/**
	 * Holds the last constructed instance and is null until the constructor has run; TapjoyHandler
	 * depends on it when forwarding points.
	 */
	private static HydraNetwork mNetwork;

	public static HydraNetwork getInstance() {
		return mNetwork;
	}

	public static native void gotTapjoyPoints(int points);

	public boolean hasPlayhaven() {
		String androidID = Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// False when the secure ANDROID_ID is missing or equals one fixed value.
		return (androidID != null) && (!androidID.equals("9774d56d682e549c"));
	}

	protected final HydraNetworkConfig mConfig;

	protected final Context mContext;

	protected final GLSurfaceView mSurface;

	protected final String APP_TAG;

	private TapjoyHandler mTapjoyHandler = null;

	private PlayhavenHandler mPlayhavenHandler = null;

	public HydraNetwork(HydraNetworkConfig config) {
		this.mConfig = config;
		this.mContext = config.context;
		this.mSurface = config.surface;
		this.APP_TAG = config.APP_TAG;
		mNetwork = this;
	}

	public native void init();

	public void initPlayhaven(String tokenID, String secretID) {
		Log.d(this.APP_TAG, "HydraNetwork:initPlayhaven " + tokenID);
		// Keys and device info are set only on the first call. A later call with different keys is
		// ignored because the handler already exists. mContext must be an Activity for the
		// findDeviceInfo cast.
		if (mPlayhavenHandler == null) {
			PHConstants.setKeys(tokenID, secretID);
			PHConstants.findDeviceInfo((Activity)this.mContext);
			mPlayhavenHandler = new PlayhavenHandler(this.mContext);
		}
	}

	public void initTapjoy(String appID, String secretKey) {
		Log.d(this.APP_TAG, "HydraNetwork:initTapjoy " + appID);
		// Connects first, then creates the handler and at once asks for the current point balance,
		// which arrives later through TapjoyHandler.getUpdatePoints.
		if (mTapjoyHandler == null) {
			TapjoyLog.enableLogging(true);
			TapjoyConnect.requestTapjoyConnect(this.mContext, appID, secretKey);
			this.mTapjoyHandler = new TapjoyHandler(this.mContext);
			updateTapjoyPoints();
		}
	}

	public native void kill();

	public void queueEvent(Runnable runnable) {
		if (this.mSurface != null) {
			this.mSurface.queueEvent(runnable);
			return;
		}
		Log.w(this.APP_TAG, "HydraNetwork:No surface set, Runnable will be dropped");
	}

	public void sendTapjoyPoints(final int points) {
		// points is final so the same value reaches the native gotTapjoyPoints on the GL thread;
		// the value is dropped if no surface is set.
		queueEvent(new Runnable() {
			public void run() {
				HydraNetwork.gotTapjoyPoints(points);
			}
		});
	}

	public void showBBBMoreGames() {
		Log.d(this.APP_TAG, "HydraNetwork:showBBBMoreGames");
		Intent intent = new Intent(this.mContext, BBBWebView.class);
		this.mContext.startActivity(intent);
	}

	public void showPlayhaven() {
		Log.d(this.APP_TAG, "HydraNetwork:showPlayhavenOffer");
		if (mPlayhavenHandler != null) {
			mPlayhavenHandler.showPlayhaven();
		}
	}

	public void showPlayhavenList() {
		Log.d(this.APP_TAG, "HydraNetwork:showPlayhavenOfferList");
		if (mPlayhavenHandler != null) {
			mPlayhavenHandler.showPlayhavenList();
		}
	}

	public void showTapjoyOffer() {
		if (this.mTapjoyHandler != null) {
			Log.d(this.APP_TAG, "HydraNetwork:showTapjoyOffer");
			// The featured-app response goes to TapjoyHandler, which then shows the ad full
			// screen.
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(this.mTapjoyHandler);
		}
	}

	public void showTapjoyOfferList() {
		Log.d(this.APP_TAG, "HydraNetwork:showTapjoyOfferList");
		if (this.mTapjoyHandler != null) {
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
	}

	public void updateTapjoyPoints() {
		if (this.mTapjoyHandler != null) {
			Log.d(this.APP_TAG, "HydraNetwork:updateTapjoyPoints");
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this.mTapjoyHandler);
		}
	}
}
