package com.sysatix.floating.touch.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing client. It connects to the store's billing service, asks what the user owns and
 * runs purchase flows. Setup and inventory answers come back later on the main thread, as a bound
 * service's do; a purchase that needs the store's screen ends in handleActivityResult.
 */
public class BillingHelper {

	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface SetupListener {
		public void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
	}

	public interface PurchaseListener {
		public void onPurchaseFinished(Activity activity, BillingResult result, BillingPurchase purchase);
	}

	private final Context context;
	/**
	 * Setup and inventory answers are posted here, so those listeners run on the main thread
	 * whatever thread made the call.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InAppBillingService service;
	private boolean setupDone = false;
	private boolean busy = false;
	private boolean debugLogging = false;
	private String debugTag = "billing";

	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	/**
	 * The key would check the signatures of the store's purchase data; the store stand-in signs
	 * nothing, so it is not kept.
	 */
	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLogging = enable;
		debugTag = tag;
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public boolean isBusy() {
		return busy;
	}

	public void startSetup(final SetupListener listener) {
		logDebug("Starting in-app billing setup.");
		final InAppBillingService connecting = new InAppBillingService(context);
		service = connecting;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Disposed or set up again before the service answered.
				if (service != connecting) {
					return;
				}
				int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				// Any code but 0 leaves setup undone, and queryInventory and launchPurchaseFlow
				// then throw.
				setupDone = response == RESPONSE_OK;
				listener.onSetupFinished(new BillingResult(response, setupDone ? "Setup successful" : "Billing not supported"));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		setupDone = false;
		busy = false;
		service = null;
		purchaseListener = null;
	}

	public void queryInventory(final InventoryListener listener) {
		checkSetupDone("queryInventory");
		// Cleared when the posted answer runs, or by dispose.
		busy = true;
		// Captured so that an answer for a service since disposed or replaced is dropped without
		// calling the listener.
		final InAppBillingService asked = service;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (service != asked) {
					return;
				}
				BillingInventory inventory = new BillingInventory();
				BillingResult result = readPurchases(inventory);
				// Not busy any more when the listener runs, so it may start the next call.
				busy = false;
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
		checkSetupDone("launchPurchaseFlow");
		busy = true;
		logDebug("Buying " + sku);
		Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
		int response = buy.getInt(InAppBillingService.RESPONSE_CODE);
		// A failure before the store screen opens is reported at once, synchronously, with busy
		// already cleared.
		if (response != RESPONSE_OK) {
			busy = false;
			listener.onPurchaseFinished(activity, new BillingResult(response, "Unable to buy " + sku), null);
			return;
		}
		PendingIntent buyIntent = buy.getParcelable(InAppBillingService.BUY_INTENT);
		// Stored before the store screen is launched so handleActivityResult can match the result
		// by its request code.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		try {
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The flow never started, so nothing is left pending and the failure is reported right
			// away.
			busy = false;
			purchaseListener = null;
			listener.onPurchaseFinished(activity, new BillingResult(RESPONSE_ERROR, "Failed to send buy intent"), null);
		}
	}

	/**
	 * Returns true when the result belongs to the purchase flow in progress, which is then
	 * finished through its listener.
	 */
	public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or any result when no purchase is pending, are left to
		// the caller.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		PurchaseListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code is not taken
		// twice and the listener may start a new purchase.
		purchaseListener = null;
		busy = false;

		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(activity, new BillingResult(RESPONSE_USER_CANCELED, "Purchase canceled"), null);
			return true;
		}
		// A missing response code counts as 0, while missing data counts as 6.
		int response = data == null ? RESPONSE_ERROR : data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESPONSE_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK || purchaseData == null) {
			// Code 0 is turned into 6 here, so the listener never sees success without a purchase.
			// For example, RESULT_OK with code 0 but no purchase data gives 6.
			listener.onPurchaseFinished(activity, new BillingResult(response == RESPONSE_OK ? RESPONSE_ERROR : response,
					"Purchase failed"), null);
			return true;
		}
		try {
			listener.onPurchaseFinished(activity, new BillingResult(RESPONSE_OK, "Purchase successful"),
					new BillingPurchase(purchaseData));
		} catch (JSONException e) {
			listener.onPurchaseFinished(activity, new BillingResult(RESPONSE_ERROR, "Bad purchase data"), null);
		}
		return true;
	}

	private BillingResult readPurchases(BillingInventory inventory) {
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(InAppBillingService.RESPONSE_CODE);
		if (response != RESPONSE_OK) {
			return new BillingResult(response, "Failed to query inventory");
		}
		ArrayList<String> dataList = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		try {
			// One malformed entry fails the whole query. Purchases read before it stay in the
			// inventory, but the result is an error.
			for (String data : dataList) {
				inventory.addPurchase(new BillingPurchase(data));
			}
		} catch (JSONException e) {
			return new BillingResult(RESPONSE_ERROR, "Bad purchase data");
		}
		logDebug("Inventory holds " + dataList.size() + " purchases.");
		return new BillingResult(RESPONSE_OK, "Inventory refresh successful");
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			// This throws and is not reported to a listener, so callers must first get a
			// successful onSetupFinished.
			throw new IllegalStateException("Billing is not set up, cannot " + operation);
		}
	}

	private void logDebug(String msg) {
		if (debugLogging) {
			Log.d(debugTag, msg);
		}
	}
}
