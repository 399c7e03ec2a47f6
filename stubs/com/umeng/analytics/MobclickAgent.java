// Stands in for the analytics and online-config library's MobclickAgent. No session or event
// leaves the device, and no online config value is ever returned.
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;

public class MobclickAgent {

	// Session start.
	public static void onResume(Context context) {
	}

	// Session end.
	public static void onPause(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	// Flush pending events.
	public static void flush(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> params) {
	}

	// Online config value for key: there is no config service, so always null and the caller's
	// default applies.
	public static String getConfigParams(Context context, String key) {
		return null;
	}
}
