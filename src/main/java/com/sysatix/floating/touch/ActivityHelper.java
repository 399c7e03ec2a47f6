/*
 * Wraps the Umeng analytics SDK (session, event, debug and flush calls plus remote config
 * parameters) and adds a Google Analytics event beside each Umeng event. The static enabled switch
 * gates every Umeng reporting call but not the config reads, which always query the SDK and fall
 * back to the caller's default. The config reads feed the update check, which compares a remotely
 * published latest_revision against the installed version code before asking Umeng to offer an
 * update. Every SDK call is wrapped so its exceptions are printed and never reach the caller.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;

public class ActivityHelper {

	/**
	 * Global switch read on every reporting call; when false, flushEvents, startSession,
	 * endSession, setDebugMode and the Umeng part of the track methods do nothing.
	 */
	public static boolean enabled = true;

	/**
	 * When the Play Store can open this app's page it goes there without reading config; otherwise
	 * the installed version from AppPreferences is compared with latest_revision.
	 */
	public static void checkUpgrade(Context context) {
		if (AppUtils.canOpenMarket(context)) {
			AppUtils.openUrl(context, "market://details?id=" + context.getPackageName());
		} else {
			int latestRev = getConfigInt(context, "latest_revision", 0);
			int currentRev = AppPreferences.getInstance().getVersionCode();

			AppLog.fine("update", "checkUpgrade revision:" + latestRev + " curRevision:" + currentRev);

			// A missing or unparsable latest_revision yields 0, so the update dialog is only
			// requested when a positive revision newer than the installed one is published;
			// otherwise a "no update" toast is shown.
			if (latestRev > currentRev) {
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(context);
			} else {
				Toast.makeText(context, R.string.no_update, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Quiet variant of checkUpgrade: does nothing when the Play Store is available, reads the
	 * version code from the package manager instead of AppPreferences, and shows no toast when up
	 * to date.
	 */
	public static void checkUmengUpdate(Activity context) {
		if (!AppUtils.canOpenMarket(context)) {
			int latestRev = getConfigInt(context, "latest_revision", 0);
			int currentRev = AppUtils.getVersionCode(context);

			AppLog.fine("update", "umengUpdate revision:" + latestRev + " curRevision:" + currentRev);

			if (latestRev > currentRev) {
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(context);
			}
		}
	}

	/**
	 * Umeng flush, OutOfMemoryError from the SDK included, is swallowed after printing.
	 */
	public static void flushEvents(Context context) {
		try {
			if (enabled)
				MobclickAgent.flush(context);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps to MobclickAgent.onPause, so callers pair it with startSession for each screen.
	 */
	public static void endSession(Context context) {
		try {
			if (enabled)
				MobclickAgent.onPause(context);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public static void setDebugMode(boolean debug) {
		try {
			if (enabled)
				MobclickAgent.setDebugMode(debug);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	public static void startSession(Context context) {
		try {
			if (enabled)
				MobclickAgent.onResume(context);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-numeric value such as "abc" makes Integer.valueOf throw; the catch then returns
	 * defValue unchanged, as does an empty or null value.
	 */
	public static int getConfigInt(Context context, String key, int defValue) {
		try {
			String value = MobclickAgent.getConfigParams(context, key);
			AppLog.fine("umeng", "config param key:" + key + " cfg:" + value);
			if (!TextUtils.isEmpty(value)) {
				defValue = Integer.valueOf(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * Any non-empty value other than "true" in any letter case, for example "yes" or "1", gives
	 * false rather than the default.
	 */
	public static boolean getConfigBoolean(Context context, String key, boolean defValue) {
		try {
			String value = MobclickAgent.getConfigParams(context, key);
			AppLog.fine("umeng", "config param key:" + key + " cfg:" + value);
			if (!TextUtils.isEmpty(value))
				defValue = value.equalsIgnoreCase("true");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return defValue;
	}

	public static String getConfigString(Context context, String key, String defValue) {
		try {
			String value = MobclickAgent.getConfigParams(context, key);
			AppLog.fine("umeng", "config param key:" + key + " cfg:" + value);
			if (!TextUtils.isEmpty(value)) {
				defValue = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * Sends only to Umeng; unlike trackEvent it adds no Google Analytics event.
	 */
	public static void trackEventWithParams(Context context, String eventId, HashMap<String, String> map) {
		try {
			if (enabled)
				MobclickAgent.onEvent(context, eventId, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void trackEvent(Context context, String eventId) {
		try {
			if (enabled)
				MobclickAgent.onEvent(context, eventId);

			// The Google Analytics event is sent whether or not enabled is set, with the event id
			// as label and value 0; any failure here is printed and swallowed.
			GoogleAnalytics ga = GoogleAnalytics
					.getInstance(context);
			Tracker tracker = ga.getDefaultTracker();
			tracker.sendEvent("floating_touch", "floating_touch_action", eventId, 0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
