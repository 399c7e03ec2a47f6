package com.sysatix.floating.touch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings the point back after the device starts, when both the point and its auto start are on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored. Both settings are read at each boot, so the latest choice
		// applies.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& AppPreferences.getInstance().isAutoStart()
				&& AppPreferences.getInstance().isEnabled()) {
			PointService.show(context, PointService.class, 0);
		}
	}
}
