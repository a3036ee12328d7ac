package com.tapjoy;

import android.view.View;

/** Stand-in for Tapjoy's display-ad callback. */
public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View view);
	void getDisplayAdResponseFailed(String error);
}
