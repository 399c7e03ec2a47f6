// Stands in for the update-check library (kept under its shrunk names). There is no update
// service, so a check finds nothing and shows nothing.
package com.umeng.update;

import android.content.Context;

public class c {

	// Whether to check on Wi-Fi only.
	public static void a(boolean wifiOnly) {
	}

	// Check for an update.
	public static void a(Context context) {
	}
}
