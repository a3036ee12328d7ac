package com.tapjoy;

import android.content.Context;

import standin.PlaceholderAd;

/**
 * Stand-in for Tapjoy's connection (the offer service is not rebuilt): keeps the points balance,
 * features one placeholder app and shows placeholders for the offer wall and the featured ad.
 */
public class TapjoyConnect {
	private static TapjoyConnect sInstance;

	private final Context mContext;
	final String appId;
	int points;

	private TapjoyConnect(Context context, String appId) {
		mContext = context;
		this.appId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		// secretKey is ignored in this stub, while Tapjoy's SDK uses it to authenticate the app.
		sInstance = new TapjoyConnect(context, appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", points);
	}

	public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
		TapjoyFeaturedAppObject app = new TapjoyFeaturedAppObject();
		app.name = "Featured Game";
		app.storeID = "com.example.featured";
		app.amount = 10;
		notifier.getFeaturedAppResponse(app);
	}

	public void showFeaturedAppFullScreenAd() {
		PlaceholderAd.show(mContext, "Tapjoy featured app", null);
	}

	public void showOffers() {
		PlaceholderAd.show(mContext, "Tapjoy offers", null);
	}
}
