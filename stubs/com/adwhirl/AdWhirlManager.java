package com.adwhirl;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for AdWhirl's manager (the ad mediation service is not rebuilt): keeps the rotation of
 * networks, here the app's two custom events, and where a rollover stands in it.
 */
public class AdWhirlManager {
	static long configExpireTimeout;

	/** The custom events of the rotation, called by name on the layout's AdWhirlInterface. */
	final List<String> rations = Arrays.asList("innerActiveInterstitial", "greystripeInterstitial");
	int rolloverIndex;

	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}

	public void resetRollover() {
		rolloverIndex = 0;
	}
}
