package com.sysatix.floating.touch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the torch screen when the service broadcasts "toggle_torch" (the notification was
 * tapped); closing it is what switches the torch off.
 */
public class TorchReceiver extends BroadcastReceiver {
	private Activity activity;

	public TorchReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not read, so any broadcast this receiver is registered for closes the
		// screen.
		activity.finish();
	}
}
