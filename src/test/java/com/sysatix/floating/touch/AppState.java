package com.sysatix.floating.touch;

import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * What tests set up in the app's shared state.
 */
final class AppState {
	/**
	 * FloatingApp loads its app and shortcut lists on a thread of its own at each start and fills
	 * them on the main thread; tests that read or change those lists wait for it first.
	 */
	static void awaitAppLists() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose class is declared inside FloatingApp are joined; every other
			// thread is left running.
			if (t.getClass().getEnclosingClass() == FloatingApp.class) {
				t.join();
			}
		}
		// The joined thread hands its lists to the main looper, so they are applied only once it
		// runs.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * As in a new process: no page or service holds billing or the shared receivers, and the
	 * store has not been asked.
	 */
	static void newProcess() throws Exception {
		set("billingHelper", null);
		set("activityCount", 0);
		set("serviceCount", 0);
		set("packageReceiver", null);
		set("batteryReceiver", null);
		set("marketAvailable", false);
	}

	private static void set(String name, Object value) throws Exception {
		// The fields are private statics, so the target object passed to set is null.
		Field field = FloatingApp.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Billing logged that it asked the store to buy the sku.
	 */
	static boolean purchaseLaunched(String sku) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fs")) {
			if (item.msg.equals("Buying " + sku)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The store holds the sku as bought; the app learns it from the inventory it queries.
	 */
	static void own(String sku) throws Exception {
		InAppBillingService.setOwned(sku);
		set("billingHelper", null);
		FloatingApp.onActivityCreate(RuntimeEnvironment.getApplication());
		// Gives the inventory reply time to arrive before the check.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(FloatingApp.hasPurchased(RuntimeEnvironment.getApplication(), sku));
	}
}
