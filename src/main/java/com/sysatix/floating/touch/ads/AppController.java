package com.sysatix.floating.touch.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.sysatix.floating.touch.ActivityHelper;
import com.sysatix.floating.touch.AppUtils;
import com.sysatix.floating.touch.FloatingApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads and shows the ads of each page ("cus", "settings", "allapp", "lock"): a banner in the
 * host's ads container and an interstitial shown on leaving the page. Nothing is loaded once
 * floating_remove_ads is bought.
 */
public class AppController {

	/**
	 * A page that shows a banner.
	 */
	public interface ActionListener {
		public void setFbAdView(AdView adView);

		public void setAdMobView(com.google.android.gms.ads.AdView adView);

		public Context getContext();

		public ViewGroup getAdsContainer();

		public String getPlacementName();

		public String getFbPlacementId();

		public AdView getFbAdView();

		public com.google.android.gms.ads.AdView getAdMobView();
	}

	private static final String FB_INTER_PLACEMENT_ID = "YOUR_FB_PLACEMENT_ID";

	private static HashMap<String, InterstitialAd> interstitials = new HashMap<String, InterstitialAd>();
	// The page that loaded each placement's interstitial; All apps loads "allapp" but hosts the
	// "settings" banner placement.
	private static HashMap<String, Context> interstitialPages = new HashMap<String, Context>();

	/**
	 * Loads the page's interstitial when Facebook ads may show and the "inter_occ" config lists
	 * the page (by default "cus,settings,allapp", the same default lockScreen reads).
	 */
	public static void loadInterstitial(Context context, String placement) {
		// The list is matched by substring and is not split at commas.
		String occ = ActivityHelper.getConfigString(context, "inter_occ", "cus,settings,allapp");
		if (!AppUtils.canShowFacebookAds(context) || !occ.contains(placement)) {
			return;
		}
		InterstitialAd ad = new InterstitialAd(context, FB_INTER_PLACEMENT_ID);
		interstitials.put(placement, ad);
		// Remembered so that destroy drops only the interstitials this page loaded.
		interstitialPages.put(placement, context);
		ad.loadAd();
	}

	/**
	 * Returns 1 when the page's interstitial was ready and shown, 0 otherwise.
	 */
	public static int showInterstitial(String placement) {
		InterstitialAd ad = interstitials.get(placement);
		if (ad != null && ad.isAdLoaded()) {
			// Removed before it is shown, so each loaded interstitial is shown at most once and
			// the page must load another for the next time.
			interstitials.remove(placement);
			interstitialPages.remove(placement);
			ad.show();
			return 1;
		}
		return 0;
	}

	/**
	 * A Facebook banner where shouldShowFacebookBanner allows it, else an AdMob banner where
	 * "banner_occ" lists the page; none once ads are removed.
	 */
	public static void loadBanner(ActionListener host) {
		Context context = host.getContext();
		String placement = host.getPlacementName();
		// The Facebook banner goes first, and AdMob is tried only when Facebook is not chosen.
		if (AppUtils.shouldShowFacebookBanner(context, placement)) {
			AdView fbAdView = new AdView(context, host.getFbPlacementId());
			host.setFbAdView(fbAdView);
			addToContainer(host, fbAdView);
			fbAdView.loadAd();
		} else if (!FloatingApp.hasPurchased(context, "floating_remove_ads") && AppUtils.isBannerAllowed(context, placement)) {
			com.google.android.gms.ads.AdView adMobView = new com.google.android.gms.ads.AdView(context);
			host.setAdMobView(adMobView);
			addToContainer(host, adMobView);
			adMobView.loadAd();
		}
	}

	/**
	 * Drops the closing page's banner and the interstitial it loaded; the other pages keep theirs.
	 * Hosts call it when destroyed.
	 */
	public static void destroy(ActionListener host) {
		if (host.getFbAdView() != null) {
			host.getFbAdView().destroy();
			// Detached from the ads container so a later loadBanner does not add a second view
			// beside it.
			removeFromParent(host.getFbAdView());
			host.setFbAdView(null);
		}
		if (host.getAdMobView() != null) {
			host.getAdMobView().destroy();
			removeFromParent(host.getAdMobView());
			host.setAdMobView(null);
		}
		// Loops over a copy of the keys because entries are removed inside the loop, and the
		// HashMap's own iterator would throw.
		for (String placement : new ArrayList<String>(interstitials.keySet())) {
			// An identity comparison: the host's context must be the very object the page passed
			// to loadInterstitial.
			if (interstitialPages.get(placement) == host.getContext()) {
				interstitials.remove(placement).destroy();
				interstitialPages.remove(placement);
			}
		}
	}

	private static void addToContainer(ActionListener host, View adView) {
		host.getAdsContainer().addView(adView);
	}

	private static void removeFromParent(View adView) {
		// A view that was never added, or has already been removed, has no parent and is left
		// alone.
		if (adView.getParent() instanceof ViewGroup) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
	}
}
