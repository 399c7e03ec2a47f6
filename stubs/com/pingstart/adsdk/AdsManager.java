// Stands in for the ad network's AdsManager. No ad is ever served: a load reports an error and
// a shuffle click reports onError.
package com.pingstart.adsdk;

import android.content.Context;

public class AdsManager {

	public AdsManager(Context context, int publisherId, int slotId) {
	}

	public void loadAds(AdsLoadListener listener) {
		listener.onLoadError();
	}

	public void shuffleClick(AdsClickListener listener) {
		listener.onError();
	}
}
