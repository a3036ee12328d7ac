package com.tapjoy;

/** Stand-in for the app Tapjoy features. */
public class TapjoyFeaturedAppObject {
	public String name;
	public String storeID;
	public int amount;
}
