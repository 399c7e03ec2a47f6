package com.sysatix.floating.touch.billing;

import java.util.HashMap;

/**
 * What the store says the user owns, by sku.
 */
public class BillingInventory {

	private final HashMap<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();

	void addPurchase(BillingPurchase purchase) {
		// Keyed by sku, so a second purchase of the same sku replaces the first.
		purchases.put(purchase.getSku(), purchase);
	}

	/**
	 * Returns null when the sku is not owned.
	 */
	public BillingPurchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
