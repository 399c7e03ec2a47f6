// Stands in for the analytics library's GoogleAnalytics entry point. Its tracker sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void setDebug(boolean debug) {
	}

	public Tracker getDefaultTracker() {
		return EasyTracker.getTracker();
	}
}
