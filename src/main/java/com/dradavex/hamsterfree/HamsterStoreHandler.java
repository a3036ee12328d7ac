/*
 * Forwards each BBBStore callback unchanged to the MyLib method of the same name, so the game
 * decides ownership and handles verified purchases.
 */
package com.dradavex.hamsterfree;

import com.dradavex.hydrastore.BBBStoreHandler;

/** Hands BBBStore's results to the game. */
class HamsterStoreHandler implements BBBStoreHandler {

	@Override
	public boolean itemAlreadyPurchased(String purchaseData, int type) {
		return MyLib.itemAlreadyPurchased(purchaseData, type);
	}

	@Override
	public void purchaseResponse(boolean verified, String purchaseData, int type) {
		MyLib.purchaseResponse(verified, purchaseData, type);
	}
}
