package com.dradavex.hydrastore;

/** Hears the result of a purchase that BBBStore made. */
public interface BBBStoreHandler {
	/** PURCHASED or CANCELED, as the type of a result. */
	int PURCHASED = 0;
	int CANCELED = 1;

	/** @return whether the purchase in purchaseData was already delivered */
	boolean itemAlreadyPurchased(String purchaseData, int type);

	void purchaseResponse(boolean verified, String purchaseData, int type);
}
