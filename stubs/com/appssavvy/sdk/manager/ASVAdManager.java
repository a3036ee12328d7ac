package com.appssavvy.sdk.manager;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import standin.PlaceholderAd;

/**
 * Stand-in for AppsSavvy's ad manager (the ad network is not rebuilt): init shows a placeholder
 * ad for the site id in its settings and tells the listener when it starts, is clicked and ends.
 */
public class ASVAdManager {

	public interface ASVAdListener {
		void onAdStart(String siteId);
		void onAdEnd(String siteId);
		void onAdClick(String url);
		void onAdError(String message);
	}

	/** Where the placeholder ad's click-through goes, followed by the site id. */
	static final String CLICK_URL = "http://ads.example/appssavvy/";
	private final Activity mActivity;
	private ASVAdListener mListener;

	public ASVAdManager(Context context, Activity activity) {
		mActivity = activity;
	}

	public void setAdListener(ASVAdListener listener) {
		mListener = listener;
	}

	/** @param json the ad's settings, with its "siteId" */
	public void init(String json) {
		final String siteId;
		try {
			siteId = new JSONObject(json).getString("siteId");
		} catch (JSONException e) {
			mListener.onAdError("Bad settings: " + e.getMessage());
			return;
		}
		mListener.onAdStart(siteId);
		if (!PlaceholderAd.show(mActivity, "AppsSavvy " + siteId, new Runnable() {
			@Override
			public void run() {
				mListener.onAdClick(CLICK_URL + siteId);
			}
		}, new Runnable() {
			@Override
			public void run() {
				mListener.onAdEnd(siteId);
			}
		})) mListener.onAdEnd(siteId);
	}
}
