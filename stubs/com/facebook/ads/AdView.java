// Stands in for the ad network's banner view. It is a plain empty view: loadAd fetches nothing,
// so no ad is ever served and the view stays blank.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, String placementId) {
		super(context);
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
