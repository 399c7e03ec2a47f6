/*
 * Holds process-wide state in static fields: the installed launcher and shortcut activities, a
 * package blacklist mirrored in a database, the purchased feature keys, and the billing, ad and
 * analytics hooks. The synchronized lifecycle methods count live activities and services. The
 * first activity creates the billing helper, and the package and battery receivers stay registered
 * until both counts reach zero. A purchase starts in buyItem, which remembers the item and a
 * follow-up task, and ends in purchaseListener, which records the key in preferences and notifies
 * update listeners. Package broadcasts and the initial background scan change the shared lists and
 * are forwarded to intent listeners, while blacklist edits notify change listeners.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.sysatix.floating.touch.billing.BillingHelper;
import com.sysatix.floating.touch.billing.BillingInventory;
import com.sysatix.floating.touch.billing.BillingPurchase;
import com.sysatix.floating.touch.billing.BillingResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Transaction;
import com.pingstart.adsdk.AdsClickListener;
import com.pingstart.adsdk.AdsLoadListener;
import com.pingstart.adsdk.AdsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class FloatingApp extends Application {
	/**
	 * Created lazily by loadAds and left null if construction throws, in which case showSoloAd
	 * does nothing.
	 */
	public static AdsManager adsManager = null;
	/**
	 * Created by the first onActivityCreate while none exists, and disposed and nulled when the
	 * activity count returns to zero, so most uses check it for null first.
	 */
	private static BillingHelper billingHelper;
	/**
	 * Set from each setup result; buyItem uses it to choose between launching the purchase flow at
	 * once and redoing setup first.
	 */
	private static boolean marketAvailable = false;
	/**
	 * Together with activityCount, decides in releaseServices whether the receivers can be torn
	 * down; both must be zero.
	 */
	private static int serviceCount = 0;
	private static int activityCount = 0;
	public static ArrayList<ResolveInfo> appList = new ArrayList<ResolveInfo>();
	public static ArrayList<ResolveInfo> shortcutList = new ArrayList<ResolveInfo>();
	public static FloatingDbHelper dbHelper;
	private static ArrayList<String> blacklist = new ArrayList<String>();
	/**
	 * In-memory copy of the purchased feature keys, loaded from preferences in onCreate;
	 * markSkuPaid and onSkuUnpaid change it and the matching preference flag together.
	 */
	private static ArrayList<String> purchasedSkus = new ArrayList<String>();
	private static ArrayList<ShopItem> itemList = new ArrayList<ShopItem>();

	private static PackageReceiver packageReceiver = null;
	static BatteryLevelReceiver batteryReceiver;
	/**
	 * Cached license result: -1 not yet checked, 1 licensed, 0 not licensed; once set it stays for
	 * the life of the process.
	 */
	private static int licenseState = -1;

	/**
	 * Used for the inventory query made after the first successful setup, and passes the result
	 * straight to onInventoryQueried.
	 */
	private static BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
			onInventoryQueried(result, inventory);
		}
	};

	/**
	 * Item and follow-up task of the purchase in flight, set by buyItem just before the flow
	 * launches and cleared by clearPendingPurchase when any path ends.
	 */
	private static ShopItem pendingItem = null;
	private static Runnable pendingTask = null;

	private static BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(Activity activity, BillingResult result, BillingPurchase purchase) {
			AppLog.warn("fs", "Purchase finished: " + result + ", purchase: " + purchase);
			// A failed result normally only clears the pending state. The already-owned case
			// grants the key instead, but only when it is not yet recorded, so a repeated attempt
			// does not run the task again.
			if (result.isFailure()) {
				AppLog.warn("fs", "Purchase failed:" + result + " code:" + result.getResponse());
				// response 7: the item is already owned
				if (result.getResponse() == 7) {
					if (pendingItem != null && !purchasedSkus.contains(pendingItem.featureKey)) {
						Toast.makeText(activity, R.string.already_buy, Toast.LENGTH_LONG).show();
						onSkuPurchased(pendingItem.featureKey);
						AppLog.warn("fs", "Already bought: pending task = " + pendingTask);
						if (pendingTask != null) {
							activity.runOnUiThread(pendingTask);
						}
					}
				}
				clearPendingPurchase();
			} else {
				AppLog.warn("fs", "Purchase successful.");
				AppLog.warn("fs", "Purchase is premium upgrade. Congratulating user.");

				// Recording the key writes the preference flag and, as this is a fresh purchase,
				// notifies update listeners before the task runs.
				onSkuPurchased(pendingItem.featureKey);

				ActivityHelper.trackEvent(activity, pendingItem.featureKey);

				Toast.makeText(activity, R.string.buy_succeed, Toast.LENGTH_LONG).show();

				if (pendingTask != null) {
					activity.runOnUiThread(pendingTask);
					pendingTask = null;
				}
				clearPendingPurchase();

				// Item price 1990000 micros plus tax 170000 micros gives the 2160000 micros total
				// passed to the builder.
				Transaction transaction = new Transaction.Builder(purchase.getOrderId(), 2160000)
						.setAffiliation("In-App Store").setTotalTaxInMicros(170000)
						.setShippingCostInMicros(0).build();
				transaction.addItem(new Transaction.Item.Builder(purchase.getSku(), "Floating Touch License", 1990000, 1)
						.setProductCategory("Floating Apps").build());
				EasyTracker.getTracker().sendTransaction(transaction);
			}
		}
	};

	/**
	 * Receives package broadcasts forwarded by PackageReceiver, plus the one call after the
	 * initial scan, in which context and intent are both null and isUpdated is true.
	 */
	public static interface IntentListener {
		public void onIntent(Context context, Intent intent, boolean isUpdated);
	}

	/**
	 * Fired by notifyChanged after a blacklist insert or delete changes at least one database row.
	 */
	public static interface ChangeListener {
		public void onChanged();
	}

	/**
	 * Fired by notifyUpdated after a new purchase and after each successful inventory query.
	 */
	public static interface UpdateListener {
		public void onUpdated();
	}

	/**
	 * Plain lists notified in index order on the calling thread; add does no duplicate check, so a
	 * listener added twice is called twice.
	 */
	private static ArrayList<UpdateListener> updateListeners = new ArrayList<FloatingApp.UpdateListener>();
	private static ArrayList<IntentListener> intentListeners = new ArrayList<IntentListener>();
	private static ArrayList<ChangeListener> changeListeners = new ArrayList<FloatingApp.ChangeListener>();

	public static void warmUp() {

	}

	/**
	 * Opens the shop dialog over the item list built in onCreate, then logs which screen opened it
	 * using fromType.
	 */
	public static void showShop(Activity activity, int selectedId, Runnable task, String fromType) {
		new ShopDialog(activity).showShop(itemList, selectedId, task);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("from", fromType);
		ActivityHelper.trackEventWithParams(activity, "show_shop", params);
	}

	/**
	 * There are three paths. If the market is available and the helper is idle, the flow launches
	 * at once. If the helper is idle but the market is not known to be available, setup is redone
	 * behind a progress dialog, and the method calls itself once the inventory is known. If there
	 * is no helper, a market-unavailable toast is shown. When the market is available but the
	 * helper is busy or missing, nothing happens.
	 */
	public static void buyItem(final Activity activity, final ShopItem item, final Runnable task) {
		final String sku = item.featureKey;
		AppLog.fine("fs", "buyItem sku = " + sku + " pendingTask = " + task + " sMarketAvailable = " + marketAvailable);
		if (marketAvailable) {
			if (billingHelper != null && !billingHelper.isBusy()) {

				try {
					ActivityHelper.trackEvent(activity, sku + "_try");

					// Pending state is stored before launching so that purchaseListener can find
					// the item when the result arrives; if launching throws, it is cleared again.
					pendingItem = item;
					pendingTask = task;
					billingHelper.launchPurchaseFlow(activity, sku, item.id, purchaseListener);
				} catch (Exception e) {
					clearPendingPurchase();
					e.printStackTrace();
				}
			}

		} else if (billingHelper != null && !billingHelper.isBusy()) {
			final ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading));
			dialog.setCancelable(true);
			dialog.show();
			try {
				// Setup restarts from scratch, so a helper that already finished setup is disposed
				// first.
				if (billingHelper.isSetupDone()) {
					billingHelper.dispose();
				}

				billingHelper.startSetup(new BillingHelper.SetupListener() {
					@Override
					public void onSetupFinished(BillingResult result) {
						AppLog.warn("fs", "Setup finished.");
						// response 3: the market is unavailable
						marketAvailable = result.getResponse() != 3;
						if (marketAvailable) {
							if (!result.isSuccess()) {
							// Oh noes, there was a problem.
								AppLog.debug("fs", "Problem setting up in-app billing: "
										+ result);
								dialog.dismiss();
								clearPendingPurchase();
								return;
							}
							AppLog.warn("fs", "Setup successful. Querying inventory.");
							if (billingHelper != null) {
								try {
									billingHelper.queryInventory(new BillingHelper.InventoryListener() {
										@Override
										public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
											// After the inventory refresh, an already owned key
											// skips the purchase and runs the task at once.
											// Otherwise buyItem is retried, and it now takes the
											// first branch because setup reported the market
											// available.
											dialog.dismiss();

											FloatingApp.onInventoryQueried(result, inventory);

											if (!FloatingApp.hasPurchased(activity, sku)) {
												FloatingApp.buyItem(activity, item, task);
											} else {
												activity.runOnUiThread(task);
												clearPendingPurchase();
											}
										}
									});
								} catch (Exception e) {
									dialog.dismiss();
									e.printStackTrace();
								}
							}
						} else {
							Toast.makeText(activity.getApplicationContext(), R.string.market_unavaliable, Toast.LENGTH_LONG).show();
							dialog.dismiss();
							clearPendingPurchase();
						}
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
				dialog.dismiss();
				clearPendingPurchase();
			}

		} else {
			Toast.makeText(activity.getApplicationContext(), R.string.market_unavaliable, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the manager only once. After a failure the field stays null, so the next call tries
	 * again; load results are only logged.
	 */
	public static void loadAds(Context context) {
		if (adsManager == null) {
			try {
				// placeholder ad service ids
				adsManager = new AdsManager(context, 0, 0);
				adsManager.loadAds(new AdsLoadListener() {

					@Override
					public void onLoadSucceeded(ArrayList adsList) {
						AppLog.fine("solo", "on solo ads loaded...");
					}

					@Override
					public void onLoadError() {
						AppLog.fine("solo", "on solo ads onLoadError...");
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls each listener synchronously on the caller's thread, in the order they were added.
	 */
	public static void dispatchIntent(Context context, Intent intent, boolean isUpdated) {
		for (int i = 0; i < intentListeners.size(); i += 1) {
			intentListeners.get(i).onIntent(context, intent, isUpdated);
		}
	}

	public static void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public static void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	public static void addUpdateListener(UpdateListener listener) {
		updateListeners.add(listener);
	}

	public static void removeUpdateListener(UpdateListener listener) {
		updateListeners.remove(listener);
	}

	public static void addIntentListener(IntentListener listener) {
		intentListeners.add(listener);
	}

	public static void removeIntentListener(FloatingApp.IntentListener listener) {
		intentListeners.remove(listener);
	}

	private static ArrayList<TorchListener> torchListeners = new ArrayList<TorchListener>();

	public static void addListener(TorchListener listener) {
		torchListeners.add(listener);
	}

	public static void notifyTorchReady() {
		for (int i = 0; i < torchListeners.size(); i += 1) {
			torchListeners.get(i).onTorchReady();
		}
	}

	/**
	 * Only a key not yet in the list is added and written to preferences, so a duplicate is
	 * ignored and triggers no notification. Inventory queries pass false and notify once after
	 * their whole loop instead of once per key.
	 */
	private static void markSkuPaid(String sku, boolean fromPurchase) {
		AppLog.warn("fs", "onSkuPaid sku: " + sku);
		if (!purchasedSkus.contains(sku)) {
			purchasedSkus.add(sku);
			AppPreferences.getInstance().setFlag(sku, true);
			if (fromPurchase)
				notifyUpdated();
		}
	}

	/**
	 * Does nothing once the helper has been released, and a failed query leaves the current keys
	 * untouched. A successful query sets every known feature key to paid or unpaid according to
	 * the inventory, so a key absent from the inventory is dropped from both the list and
	 * preferences.
	 */
	private static void onInventoryQueried(BillingResult result, BillingInventory inventory) {
		if (billingHelper != null) {
			AppLog.warn("fs", "Query inventory finished.");
			if (result.isFailure()) {
				AppLog.debug("fs", "Failed to query inventory: " + result);
			} else {
			// does the user have the premium upgrade?
				for (int i = 0; i < ShopItem.featureKeys.length; i += 1) {
					String sku = ShopItem.featureKeys[i];
					if (inventory.getPurchase(sku) != null) {
						markSkuPaid(sku, false);
					} else {
					onSkuUnpaid(sku);
					}
				}
				notifyUpdated();
				AppLog.warn("fs", "Query inventory was successful.");
			}
		}
	}

	/**
	 * Called at the end of every purchase path, including setup and launch failures, so a stale
	 * item or task never carries over into the next purchase.
	 */
	private static void clearPendingPurchase() {
		AppLog.warn("fs", "onPurchaseItemFinish ==== ");
		pendingItem = null;
		pendingTask = null;
	}

	private static void onSkuPurchased(String sku) {
		markSkuPaid(sku, true);
	}

	private static void onSkuUnpaid(String sku) {
		AppLog.warn("fs", "onSkuUnPaid sku: " + sku);
		purchasedSkus.remove(sku);
		AppPreferences.getInstance().setFlag(sku, false);
	}

	/**
	 * Returns false when no billing helper exists; otherwise returns the helper's own answer for
	 * this request.
	 */
	public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return billingHelper != null && billingHelper.handleActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Shares the class lock with the other lifecycle counters. Only an activity created while no
	 * helper exists builds one. If setup succeeds, the inventory is queried so that purchased keys
	 * reflect the store.
	 */
	public static synchronized void onActivityCreate(Context context) {
		activityCount += 1;
		AppLog.fine("fs", "onActivityCreate sActivityCount = " + activityCount);
		if (billingHelper == null) {
			AppLog.warn("fs", "Creating IAB helper.");
			billingHelper = new BillingHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			billingHelper.enableDebugLogging(true, "fs");
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					AppLog.warn("fs", "Setup finished.");
					// response 3: the market is unavailable
					marketAvailable = result.getResponse() != 3;
					if (!result.isSuccess()) {
					// Oh noes, there was a problem.
						AppLog.debug("fs", "Problem setting up in-app billing: " + result);
						return;
					}
					AppLog.warn("fs", "Setup successful. Querying inventory.");
					try {
						// By the time setup reports back, the helper may have been disposed or be
						// busy with another call, so the query is skipped in those cases.
						if (billingHelper != null && billingHelper.isSetupDone() && !billingHelper.isBusy())
							billingHelper.queryInventory(inventoryListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
		}

		ensureServices(context);
	}

	/**
	 * The billing helper is disposed when the last activity goes, while the receivers also wait
	 * for the service count to reach zero in releaseServices.
	 */
	public static synchronized void onActivityDestroyed(Context context) {
		activityCount -= 1;
		AppLog.fine("fs", "onActivityDestroyed sActivityCount = " + activityCount);
		if (activityCount == 0) {
			billingHelper.dispose();
			billingHelper = null;
		}

		releaseServices(context);
	}

	public static void notifyUpdated() {
		for (int i = 0; i < updateListeners.size(); i += 1) {
			updateListeners.get(i).onUpdated();
		}
	}

	public static void notifyChanged() {
		for (int i = 0; i < changeListeners.size(); i += 1) {
			changeListeners.get(i).onChanged();
		}
	}

	public static synchronized void onServiceCreated(Context context) {
		serviceCount += 1;
		AppLog.fine("fs", "onServiceCreated sServiceCount = " + serviceCount);

		ensureServices(context);
	}

	/**
	 * Each receiver is created only while its field is null, so repeated calls from activities and
	 * services register it once. The application context keeps the registration independent of the
	 * caller's lifetime.
	 */
	private static void ensureServices(Context context) {
		if (packageReceiver == null) {
			packageReceiver = new PackageReceiver();

			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			// Package broadcasts carry the package name in a package: URI, so the filter must
			// declare that data scheme to match them.
			intentFilter.addDataScheme("package");
			context.getApplicationContext().registerReceiver(packageReceiver, intentFilter);
		}
		if (batteryReceiver == null) {
			batteryReceiver = new BatteryLevelReceiver(context.getApplicationContext());
		}

	}

	public static synchronized void onServiceDestroyed(Context context) {
		serviceCount -= 1;
		AppLog.fine("fs", "onServiceDestroyed sServiceCount = " + serviceCount);
		releaseServices(context);
	}

	/**
	 * Unregisters through the application context, matching ensureServices, and nulls the fields
	 * so a later ensureServices registers fresh receivers.
	 */
	private static void releaseServices(Context context) {
		if (serviceCount == 0 && activityCount == 0) {
		if (packageReceiver != null) {
			context.getApplicationContext().unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
		if (batteryReceiver != null) {
			batteryReceiver.unregister();
			batteryReceiver = null;
		}
			}
		}

	/**
	 * A license is granted when the separate key package is installed and its sharedUserId equals
	 * the expected value; a missing package yields 0. Because the first answer is cached,
	 * installing or removing the key package takes effect only in a new process.
	 */
	public static boolean checkLicense(Context context) {
		if (licenseState == -1) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo info = pm.getPackageInfo("com.sysatix.floating.license.key", PackageManager.GET_PERMISSIONS);
				if (info != null && !TextUtils.isEmpty(info.sharedUserId) && info.sharedUserId.equals("sysatix.floating")) {
					licenseState = 1;
				} else {
					licenseState = 0;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				licenseState = 0;
			}
		}

		if (licenseState == 1) {
			return true;
		}
		return false;
	}

	private static void showSoloAd() {
		if (adsManager != null) {
			adsManager.shuffleClick(new AdsClickListener() {

				@Override
				public void onAdsClicked() {
					AppLog.fine("solo", "on solo shuffle clicked");
				}

				@Override
				public void onError() {
					AppLog.fine("solo", "on solo shuffle error");
				}
			});
		}

	}

	/**
	 * The show time is saved before any choice, even when nothing can be displayed.
	 */
	public static void shuffleAds(Context context) {
		AppPreferences.getInstance().saveSoloAdsTime();

		String shuffleAdConfig = ActivityHelper.getConfigString(context, "shuffle_ads", null);
		// A missing config or the literal text "null" falls back to the solo ad.
		if (TextUtils.isEmpty(shuffleAdConfig) || shuffleAdConfig.equals("null")) {
			showSoloAd();
			return;
		}

		String thirdPartyKey = "solo";
		Random r = new Random();
		int rand = r.nextInt(100);

		String[] shuffleAds = shuffleAdConfig.split(",");
		// The chance of a solo ad drops by ten points per configured entry, counting at most ten.
		// For example, three entries give weight 3 and soloRand 70, so a rand of 0 to 69 shows the
		// solo ad, and 70 to 99 opens one entry picked uniformly. Ten or more entries make
		// soloRand 0, and the solo ad is never chosen.
		int weight = shuffleAds.length > 10 ? 10 : shuffleAds.length;
		int soloRand = 100 - weight * 10;

		if (rand < soloRand) {
			showSoloAd();
		} else {
			// rand is reused for the index, so the log line reports the index rather than the
			// first draw on this path.
			rand = r.nextInt(shuffleAds.length);
			thirdPartyKey = shuffleAds[rand];
			String url = "http://play.google.com/store/apps/details?id=" + thirdPartyKey + "&referrer=utm_source%3DfloatingToucherShuffle%26utm_medium%3Dcpc";
			AppUtils.openUrlWithOptions(context, url, true, true);
		}
		AppLog.fine("ads", "shuffleAds rand:" + rand + " weight:" + weight + " randSolo:" + soloRand + " key:" + thirdPartyKey);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", thirdPartyKey);
		ActivityHelper.trackEventWithParams(context, "shuffle_ads", params);
	}

	/**
	 * The key counts as owned if it was bought, if either license key was bought, if the license
	 * package check passes or if the promotion flag is set. Because of short-circuiting,
	 * checkLicense runs only when no key matches.
	 */
	public static boolean hasPurchased(Context context, String sku) {
		return purchasedSkus.contains(sku) || purchasedSkus.contains("floating_touch_license_v2") || purchasedSkus.contains("floating_touch_license")
				|| checkLicense(context) || AppPreferences.getInstance().isPromotion();
		}

	public static boolean isBlacklistEmpty() {
		return blacklist.size() == 0;
	}

	/**
	 * Empty or null names are never reported as blacklisted.
	 */
	public static boolean isBlacklisted(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return false;
		}
		return blacklist.contains(pkgName);
	}

	/**
	 * The database is written first. The memory list and listeners change only when the insert
	 * returns a positive value, and dbHelper must already exist from onCreate.
	 */
	public static boolean addToBlacklist(String pkgName) {
		boolean ok = false;
		if (dbHelper.insertBlackListPackage(pkgName) > 0) {
			blacklist.add(pkgName);
			notifyChanged();
			ok = true;
		}
		return ok;
	}

	public static boolean removeFromBlacklist(String pkgName) {
		boolean ok = false;
		if (dbHelper.deleteBlackListPackage(pkgName) > 0) {
			blacklist.remove(pkgName);
			notifyChanged();
			ok = true;
		}
		return ok;
	}

	/**
	 * Keeps appList and shortcutList in step with installs, removals and updates, and forwards
	 * each handled broadcast to intent listeners.
	 */
	public static class PackageReceiver extends BroadcastReceiver {

			@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			AppLog.fine("fs", "PkgReceiver action = " + action);
			boolean needUpdate = false;
			Uri uri = intent.getData();
			String pkgName = uri.getSchemeSpecificPart();

			// During an update the platform sends REMOVED and ADDED with EXTRA_REPLACING before
			// REPLACED, so those two branches return early and only the REPLACED branch merges the
			// new activities.
			boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			AppLog.fine("fs", "PkgReceiver pkgName = " + pkgName + " replacing = " + isReplace);
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				if (isReplace) {
					return;
				}

				if (appList != null) {
					// The removal count is only logged; listeners are told to update whether or
					// not anything was removed.
					boolean ret = FloatingCusPage.removeByPackage(appList, pkgName) > 0;
					AppLog.fine("fs", "PkgReceiver removePkgFromAppList ret = " + ret);
					needUpdate = true;
				}

				if (shortcutList != null) {
					FloatingCusPage.removeByPackage(shortcutList, pkgName);
					needUpdate = true;
				}

				// A package that is uninstalled is dropped from the blacklist too, so its database
				// row does not linger.
				if (isBlacklisted(pkgName)) {
					boolean ret = removeFromBlacklist(pkgName);
					AppLog.fine("fs", "PkgReceiver deleteBlackListByPkg ret = " + ret);
				}
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				if (isReplace) {
					return;
				}

				if (appList != null) {
					Intent launcherAll = new Intent(Intent.ACTION_MAIN, null);
					launcherAll.addCategory(Intent.CATEGORY_LAUNCHER);
					launcherAll.setPackage(pkgName);
					FloatingCusPage.queryActivities(context, appList, launcherAll);
					needUpdate = true;
				}

				if (shortcutList != null) {
					Intent shortcut = new Intent(Intent.ACTION_CREATE_SHORTCUT);
					shortcut.setPackage(pkgName);
					FloatingCusPage.queryActivities(context, shortcutList, shortcut);
					needUpdate = true;
				}

				} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
					// This branch leaves needUpdate false, so listeners get isUpdated false even
					// though the merge may have changed the lists.
					if (appList != null) {
						Intent launcherAll = new Intent(Intent.ACTION_MAIN, null);
						launcherAll.addCategory(Intent.CATEGORY_LAUNCHER);
						launcherAll.setPackage(pkgName);
						FloatingCusPage.mergeActivities(context, appList, launcherAll);
					}

					if (shortcutList != null) {
						Intent shortcut = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
						shortcut.setPackage(pkgName);
						FloatingCusPage.mergeActivities(context, shortcutList, shortcut);
					}
				}

				// Reached by ADDED and REMOVED broadcasts that are not replacements, by REPLACED,
				// and by any other action that matches the filter.
				FloatingApp.dispatchIntent(context, intent, needUpdate);
			}
		}

	/**
	 * Runs the package queries and display-name sorts on a separate thread. If a sort throws, that
	 * list keeps the order the package manager returned.
	 */
	private void loadAppLists() {
		Thread thread = new Thread() {
			@Override
			public synchronized void run() {
				Intent launcherAll = new Intent(Intent.ACTION_MAIN, null);
				launcherAll.addCategory(Intent.CATEGORY_LAUNCHER);
				final List<ResolveInfo> allapps = getPackageManager().queryIntentActivities(launcherAll, 0);
				try {
					Collections.sort(allapps, new ResolveInfo.DisplayNameComparator(getPackageManager()));
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent shortcutListIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
				final List<ResolveInfo> listShortcutApps = getPackageManager().queryIntentActivities(shortcutListIntent, 0);
				try {
					Collections.sort(listShortcutApps, new ResolveInfo.DisplayNameComparator(getPackageManager()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The pages and the package receiver use the shared lists on the main thread, so
				// they are filled and announced there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The lists are appended to without being cleared, which relies on this
						// running once per process from onCreate.
						for (ResolveInfo app : allapps) {
							appList.add(app);
						}
						for (ResolveInfo app : listShortcutApps) {
							shortcutList.add(app);
						}
						// Null context and intent with isUpdated true tell listeners that the
						// initial lists are ready.
						dispatchIntent(null, null, true);
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * Order matters: preferences are initialized before getInstance is used, the database opens
	 * before the blacklist is read, and the app scan starts last, once the shared state is set.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		AppPreferences.init(this);
		dbHelper = new FloatingDbHelper(this);
		blacklist = dbHelper.queryBlackList();
		purchasedSkus = AppPreferences.getInstance().getLicensedFeatures();

		// One shop item is built per product id, in the order of ShopItem.productIds.
		for (int i = 0; i < ShopItem.productIds.length; i += 1) {
			itemList.add(ShopItem.fromId(ShopItem.productIds[i]));
		}

		GoogleAnalytics.getInstance(this).setDebug(false);
		GAServiceManager.getInstance().setDispatchPeriod(0);
		EasyTracker.getInstance().setContext(this);

		loadAppLists();
	}
}
