package com.tapjoy;

/** Stand-in for Tapjoy's featured-app callback. */
public interface TapjoyFeaturedAppNotifier {
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp);
	void getFeaturedAppResponseFailed(String error);
}
