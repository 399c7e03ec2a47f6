package com.sysatix.floating.touch.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.sysatix.floating.touch.FloatingApp;
import com.sysatix.floating.touch.FloatingCusPage;
import com.sysatix.floating.touch.R;
import com.sysatix.floating.touch.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

	@After
	public void forgetOwned() {
		// Owned skus are static and outlive a test, so they are forgotten after each one.
		InAppBillingService.clearOwned();
	}

	// Customize page, "custom click" row: shop, buy. Unpaid, nothing unlocks and the pending task
	// (open the click settings) does not run; once the store owns the sku, the same flow ends
	// "already owned", unlocks it and runs the task.
	@Test
	public void buyFromShopUnlocksOnlyWhatTheStoreOwns() {
		ActivityController<FloatingCusPage> controller = Robolectric.buildActivity(FloatingCusPage.class).setup();
		FloatingCusPage page = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		View row = page.findViewById(R.id.pref_cus_point_container);

		buyFromShop(row);
		assertFalse(FloatingApp.hasPurchased(page, "floating_custom_click"));
		// A canceled purchase starts nothing.
		assertNull(shadowOf(page).getNextStartedActivity());

		// Only from here on does the purchase answer "already owned".
		InAppBillingService.setOwned("floating_custom_click");
		buyFromShop(row);
		assertTrue(FloatingApp.hasPurchased(page, "floating_custom_click"));
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("page_index", -1));
		controller.destroy();
	}

	/**
	 * One pass through the shop: open the row's dialog, press its right button, then run posted
	 * work so the billing answer is handled before the asserts.
	 */
	private static void buyFromShop(View row) {
		row.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
