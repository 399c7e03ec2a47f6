// Stands in for the store's in-app billing service (the one a billing client binds to and asks
// with response-code bundles). No store is reachable here, so it answers unpaid: billing is
// supported, nothing is owned, and there is no purchase screen, so a purchase ends as canceled
// and nothing is charged. Only a test's own setOwned call makes a sku owned.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private static final ArrayList<String> ownedSkus = new ArrayList<String>();

	public InAppBillingService(Context context) {
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	// An owned sku answers 7 (already owned); any other ends at once as canceled (1), with no
	// buy intent.
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, ownedSkus.contains(sku) ? 7 : 1);
		return bundle;
	}

	// Purchase data is one JSON object per owned sku, as the store sends it.
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : ownedSkus) {
			data.add("{\"orderId\":\"test." + sku + "\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
					+ "\",\"purchaseState\":0}");
		}
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, 0);
		bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		return bundle;
	}

	// Tests only: the store holds sku as bought.
	public static void setOwned(String sku) {
		if (!ownedSkus.contains(sku)) {
			ownedSkus.add(sku);
		}
	}

	// Tests only: forget what setOwned recorded.
	public static void clearOwned() {
		ownedSkus.clear();
	}
}
