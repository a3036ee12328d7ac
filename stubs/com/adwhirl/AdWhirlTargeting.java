package com.adwhirl;

/** Stand-in for AdWhirl's targeting settings: keeps them. */
public class AdWhirlTargeting {
	static String keywords;
	static boolean testMode;

	public static void setKeywords(String keywords) {
		AdWhirlTargeting.keywords = keywords;
	}

	public static void setTestMode(boolean testMode) {
		AdWhirlTargeting.testMode = testMode;
	}
}
