// Stands in for the ad network's click callback.
package com.pingstart.adsdk;

public interface AdsClickListener {
	void onAdsClicked();

	void onError();
}
