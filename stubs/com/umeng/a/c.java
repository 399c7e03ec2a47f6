// Stands in for the analytics and online-config library (kept under its shrunk names). No
// session or event leaves the device, and no online config value is ever returned.
package com.umeng.a;

import android.content.Context;

import java.util.HashMap;

public class c {

	// Session start (onResume).
	public static void b(Context context) {
	}

	// Session end (onPause).
	public static void a(Context context) {
	}

	// Debug logging switch.
	public static void a(boolean debug) {
	}

	// Flush pending events.
	public static void c(Context context) {
	}

	public static void a(Context context, String eventId) {
	}

	public static void a(Context context, String eventId, HashMap<String, String> params) {
	}

	// Online config value for key: there is no config service, so always null and the caller's
	// default applies.
	public static String d(Context context, String key) {
		return null;
	}
}
