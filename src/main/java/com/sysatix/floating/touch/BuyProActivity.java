package com.sysatix.floating.touch;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BuyProActivity extends au{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout must be set before findViewById below can find btn_buy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro);
		// Sensor portrait lets the screen flip upside down; otherwise the screen is fixed to
		// normal portrait only.
		if(by.a()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		findViewById(R.id.btn_buy).setOnClickListener(new c(this));
		bx.b(this, "pro_page");
	}
}
