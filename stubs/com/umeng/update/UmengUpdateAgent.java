// Stands in for the update-check library's UmengUpdateAgent. There is no update service, so a
// check finds nothing and shows nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean wifiOnly) {
	}

	// Check for an update.
	public static void update(Context context) {
	}
}
