package com.android.vending.billing;

import android.util.Log;

/**
 * Stand-in for Google Play's in-app billing (the store is not rebuilt): every purchase comes back
 * unpaid. Only a test's own call to answerPaid makes it come back paid.
 */
public final class BillingService {
	private static boolean sAnswerPaid;

	private BillingService() {
	}

	/** For tests alone. */
	public static void answerPaid(boolean paid) {
		sAnswerPaid = paid;
	}

	/** @return whether the item was paid for */
	public static boolean purchase(String sku, int price) {
		Log.i("BillingService", "Purchase of " + sku + " at " + price + ": " + (sAnswerPaid ? "paid" : "unpaid"));
		return sAnswerPaid;
	}
}
