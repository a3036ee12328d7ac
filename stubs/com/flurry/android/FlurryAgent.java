package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flurry's analytics agent (the service is not rebuilt): counts open sessions and
 * keeps and logs the events it is given.
 */
public class FlurryAgent {
	static final String TAG = "FlurryAgent";
	static int sessions;
	static String apiKey;
	static final List<String> events = new ArrayList<String>();
	private static final AppCircle sAppCircle = new AppCircle();

	public static void onStartSession(Context context, String key) {
		apiKey = key;
		sessions++;
		Log.i(TAG, "Session started (" + sessions + " open)");
	}

	public static void onEndSession(Context context) {
		sessions--;
		Log.i(TAG, "Session ended (" + sessions + " open)");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		events.add(eventId + " " + parameters);
		Log.i(TAG, "Event " + eventId + " " + parameters);
	}

	public static AppCircle getAppCircle() {
		return sAppCircle;
	}
}
