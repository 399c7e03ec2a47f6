/*
 * Shows the pro upgrade screen locked to portrait, opens the shop from its buy button and records
 * a "pro_page" event; it registers with FloatingApp when created, unregisters when destroyed, and
 * offers each activity result to FloatingApp first.
 */
package com.sysatix.floating.touch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

public class BuyProActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro);
		// Sensor portrait, available from API 9, lets the screen turn upside down; older devices
		// get fixed portrait instead.
		if(AppUtils.isApi9OrLater()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the shop at the premium item, as the customize page's buy button does.
				FloatingApp.showShop(BuyProActivity.this, 100000, null, "pro_page");
			}
		});
		ActivityHelper.trackEvent(this, "pro_page");
		FloatingApp.onActivityCreate(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FloatingApp.onActivityDestroyed(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results that FloatingApp does not claim (it returns false) fall through to the
		// default handling.
		if (!FloatingApp.handleActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
