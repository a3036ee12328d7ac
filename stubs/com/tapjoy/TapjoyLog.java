package com.tapjoy;

/** Stand-in for Tapjoy's log switch. */
public class TapjoyLog {
	static boolean enabled;

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}
}
