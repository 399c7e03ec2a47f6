package com.sysatix.floating.touch;

import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A stored version code of 0 marks the first launch: defaults are set and the version
        // saved before the guide opens.
        boolean guide = AppPreferences.getInstance().getVersionCode() == 0;
        if (guide) {
            AppPreferences.getInstance().resetNotifications();
            AppPreferences.getInstance()
                    .saveVersionCodes(MainActivity.this);

            startActivity(new Intent(this, GuideActivity.class));
        } else {
        	// The notification setting flag is switched on only after an upgrade and on Jelly Bean
        	// MR2 or later.
        	if (AppPreferences.getInstance()
                    .hasNewerVersion(MainActivity.this) && AppUtils.isJellyBeanMr2OrLater()) {
            	AppPreferences.getInstance().setNewNotifSetting(true);
        	}
        	
        	AppPreferences.getInstance().setEnabled(true);

            startActivity(new Intent(this, FloatingCusPage.class));
        }

        // Used only as a router; it finishes right after starting the next screen.
        finish();
    }

}
