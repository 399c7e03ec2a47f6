/*
 * Shows the torch screen and registers itself with FloatingApp as a TorchListener and a
 * TorchReceiver for "toggle_torch" broadcasts. When the device reports a camera flash, it starts
 * GalaxyTorchService and shows the off switch on a tiled metal background. Otherwise it sets the
 * window to full brightness and shows the on switch on a light background, so the screen itself
 * gives the light. onDestroy unregisters the receiver and starts the service again, and a click on
 * the view finishes the activity.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class TorchActivity extends Activity implements TorchListener {
	private TorchReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.torch_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		FloatingApp.addListener(this);
		// onTorchReady has an empty body here, so this call has no effect.
		onTorchReady();

		receiver = new TorchReceiver(this);
		ImageView torchSwitch = (ImageView) findViewById(R.id.torchSwitch);
		// The switch's parent view serves as its background panel.
		View torchSwitchBg = (View) torchSwitch.getParent();

		IntentFilter intentFilter = new IntentFilter("toggle_torch");
		registerReceiver(receiver, intentFilter);

		final PackageManager pm = getPackageManager();
		final boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (hasFlash) {
			Intent intent = new Intent(TorchActivity.this, GalaxyTorchService.class);
			// The intent has no action, so the service's onStartCommand runs a ToggleTorchTask.
			startService(intent);

			torchSwitch.setImageResource(R.drawable.torch_switch_off);
			torchSwitchBg.setBackgroundDrawable(tileDrawable(getResources().getDrawable(R.drawable.brushed_metal)));
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			// screenBrightness ranges from 0 to 1, so 1 requests full brightness for this window.
			attr.screenBrightness = 1;
			getWindow().setAttributes(attr);

			torchSwitch.setImageResource(R.drawable.torch_switch_on);
			torchSwitchBg.setBackgroundColor(getResources().getColor(R.color.light_bg));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);

		final PackageManager pm = getPackageManager();
		final boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (hasFlash) {
			Intent intent = new Intent(TorchActivity.this, GalaxyTorchService.class);
			startService(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ActivityHelper.startSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		ActivityHelper.endSession(this);
	}

	/**
	 * Below Honeycomb, a BitmapDrawable has its current X and Y tile modes set again. Any other
	 * drawable, including null, is returned unchanged.
	 */
	public static Drawable tileDrawable(Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (drawable != null && drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmapDrawable.setTileModeXY(bitmapDrawable.getTileModeX(), bitmapDrawable.getTileModeY());

				drawable = bitmapDrawable;
			}
		}

		return drawable;
	}

	@Override
	public void onTorchReady() {
	}

	public void onClick(View view) {
		// Finishing leads to onDestroy, which starts the service once more.
		finish();
	}
}
