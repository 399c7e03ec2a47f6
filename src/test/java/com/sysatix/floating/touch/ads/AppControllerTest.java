package com.sysatix.floating.touch.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.sysatix.floating.touch.AllAppsActivity;
import com.sysatix.floating.touch.EmptyActivity;
import com.sysatix.floating.touch.FloatingApp;
import com.sysatix.floating.touch.FloatingCusPage;
import com.sysatix.floating.touch.R;
import com.sysatix.floating.touch.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

	@After
	public void forgetOwned() {
		// Owned skus are static and outlive a test, so each test starts with nothing owned.
		InAppBillingService.clearOwned();
	}

	// Without the Facebook app the page gets the other network's banner; with it, a Facebook
	// banner handed to the page.
	@Test
	public void allAppsGetsABanner() {
		ViewGroup ads = Robolectric.buildActivity(AllAppsActivity.class).setup().get().getAdsContainer();
		assertEquals(1, ads.getChildCount());
		// Fully qualified, because the Facebook banner class shares the simple name AdView.
		assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

		installFacebook();
		AllAppsActivity allApps = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		assertEquals(1, allApps.getAdsContainer().getChildCount());
		assertSame(allApps.getFbAdView(), allApps.getAdsContainer().getChildAt(0));
	}

	// Settings opened from the customize page and closed again takes only its own ads away: the
	// page keeps its banner and its "cus" interstitial. So does All apps, whose banner has the
	// "settings" placement and whose interstitial is "allapp".
	@Test
	public void closingAPageLeavesTheCustomizePageItsAds() throws Exception {
		installFacebook();
		FloatingCusPage cus = Robolectric.buildActivity(FloatingCusPage.class).setup().get();
		// Lets the page's posted work run before "more" is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		cus.findViewById(R.id.more).performClick();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(cus).getNextStartedActivity()).setup();
		ViewGroup settingsAds = settings.get().getAdsContainer();
		assertEquals(1, settingsAds.getChildCount());
		ActivityController<AllAppsActivity> allApps = Robolectric.buildActivity(AllAppsActivity.class).setup();
		// Reads the private static map by name. A rename breaks this only at run time, and
		// get(null) works only while the field stays static.
		Field field = AppController.class.getDeclaredField("interstitials");
		field.setAccessible(true);
		Map<?, ?> interstitials = (Map<?, ?>) field.get(null);
		// Keys are placement names, so each open page adds its own entry.
		assertTrue(interstitials.containsKey("allapp"));

		allApps.pause().stop().destroy();
		assertEquals(0, allApps.get().getAdsContainer().getChildCount());
		assertEquals(1, settingsAds.getChildCount());
		assertFalse(interstitials.containsKey("allapp"));
		assertTrue(interstitials.containsKey("settings"));
		settings.pause().stop().destroy();
		assertEquals(0, settingsAds.getChildCount());
		assertFalse(interstitials.containsKey("settings"));
		assertEquals(1, cus.getAdsContainer().getChildCount());
		assertTrue(interstitials.containsKey("cus"));
	}

	// Remove ads bought from the settings row: the settings banner goes away and no later page
	// loads one.
	@Test
	public void removeAdsLeavesContainersEmpty() {
		installFacebook();
		ActivityController<FloatingCusPage> cus = Robolectric.buildActivity(FloatingCusPage.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Owned before the purchase, so the billing answer is "already owned" (7) rather than
		// canceled (1).
		InAppBillingService.setOwned("floating_remove_ads");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.pref_remove_ads_container).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FloatingApp.hasPurchased(settings, "floating_remove_ads"));
		assertEquals(View.GONE, settings.getAdsContainer().getVisibility());

		AllAppsActivity allApps = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
		assertEquals(0, allApps.getAdsContainer().getChildCount());
		assertNull(allApps.getFbAdView());
		assertNull(allApps.getAdMobView());
		// Destroys the page built at 210, so its ads go away with it.
		cus.destroy();
	}

	// No interstitial is ever ready, so the lock page retries once a second and closes after the
	// fourth try.
	@Test
	public void lockPageClosesWhenNoInterstitialShows() {
		installFacebook();
		EmptyActivity lock = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		// At 3.5 s the fourth try, due at 4 s, has not come yet. The next second passes it.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertFalse(lock.isFinishing());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(lock.isFinishing());
	}

	/**
	 * Makes the package manager list the Facebook app. Pages then use the Facebook banner.
	 */
	private static void installFacebook() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.facebook.katana";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
