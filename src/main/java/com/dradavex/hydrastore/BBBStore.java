package com.dradavex.hydrastore;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys the one store item through the billing service and reports the result to the handler.
 * A paid purchase that the handler says was already delivered is not reported again.
 */
public class BBBStore {
	private static final String TAG = "BBBStore";
	private static final BBBStore sInstance = new BBBStore();

	private String mSku;
	private int mPrice;

	public static BBBStore getInstance() {
		return sInstance;
	}

	public void setStoreItemData(String sku, int price) {
		mSku = sku;
		mPrice = price;
	}

	public void initializeBBBStore(Context context, BBBStoreHandler handler) {
		boolean paid = BillingService.purchase(mSku, mPrice);
		int type = paid ? BBBStoreHandler.PURCHASED : BBBStoreHandler.CANCELED;
		String purchaseData;
		try {
			purchaseData = new JSONObject().put("productId", mSku).put("price", mPrice)
					.put("packageName", context.getPackageName()).put("purchaseState", type).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (paid && handler.itemAlreadyPurchased(purchaseData, type)) {
			Log.d(TAG, "Already delivered: " + purchaseData);
			return;
		}
		handler.purchaseResponse(paid, purchaseData, type);
	}
}
