package com.sysatix.floating.touch.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, read from its purchase data JSON.
 */
public class BillingPurchase {

	private final String orderId;
	private final String sku;

	public BillingPurchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// orderId may be absent, but a missing productId throws JSONException, which BillingHelper
		// reports as bad purchase data.
		orderId = o.optString("orderId");
		sku = o.getString("productId");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}
}
