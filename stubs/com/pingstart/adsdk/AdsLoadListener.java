// Stands in for the ad network's load callback.
package com.pingstart.adsdk;

import java.util.ArrayList;

public interface AdsLoadListener {
	void onLoadSucceeded(ArrayList adsList);

	void onLoadError();
}
