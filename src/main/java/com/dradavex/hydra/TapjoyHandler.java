/*
 * Receives Tapjoy callbacks for HydraNetwork. A featured-app response is shown full screen right
 * away, and a points update forwards the amount to the HydraNetwork singleton for native code.
 * Failures are only logged, and display-ad callbacks do nothing.
 */
package com.dradavex.hydra;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;
import com.tapjoy.TapjoyNotifier;

public class TapjoyHandler implements TapjoyNotifier, TapjoyFeaturedAppNotifier, TapjoyDisplayAdNotifier {
	private static final String TAG = "TapjoyHandler";
	private final Context mContext;

	public TapjoyHandler(Context context) {
		this.mContext = context;
	}

	public void getDisplayAdResponse(View view) {
	}

	public void getDisplayAdResponseFailed(String error) {
	}

	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp) {
		Log.d(TAG, "TapjoyHandler ----- getFeaturedAppResponse: " + featuredApp.name + ":" + featuredApp.storeID + ":" + featuredApp.amount);
		// The full-screen ad is shown as soon as the response arrives, with no further check.
		TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
	}

	public void getFeaturedAppResponseFailed(String error) {
		Log.d(TAG, "TapjoyHandler ----- getFeaturedAppResponseFailed: " + error);
	}

	public void getUpdatePoints(String currencyName, int currencyAmount) {
		Log.d(TAG, "TapjoyHandler ----- getUpdatePoints: " + currencyName + ":" + currencyAmount);
		// Needs HydraNetwork to have been constructed first. Only the amount is forwarded; the
		// currency name is only logged.
		HydraNetwork.getInstance().sendTapjoyPoints(currencyAmount);
	}

	public void getUpdatePointsFailed(String error) {
		Log.d(TAG, "TapjoyHandler ----- getUpdatePointsFailed: " + error);
	}
}
