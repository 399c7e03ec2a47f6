package com.sysatix.floating.touch;

import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * What tests set up in the app's shared state.
 */
final class AppState {
	/**
	 * FloatingApp fills its app and shortcut lists on a thread of its own at each start; tests
	 * that read or change those lists wait for it first.
	 */
	static void awaitAppLists() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == FloatingApp.class) {
				t.join();
			}
		}
	}

	/**
	 * The store holds the sku as bought; the app learns it from the inventory it queries.
	 */
	static void own(String sku) throws Exception {
		InAppBillingService.setOwned(sku);
		Field helper = FloatingApp.class.getDeclaredField("billingHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		FloatingApp.onActivityCreate(RuntimeEnvironment.getApplication());
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(FloatingApp.hasPurchased(RuntimeEnvironment.getApplication(), sku));
	}
}
