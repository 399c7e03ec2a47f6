/*
 * Loads the "lock" interstitial, then tries once a second to show it, closing as soon as a show
 * succeeds or the retries run out.
 */
package com.sysatix.floating.touch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sysatix.floating.touch.ads.AppController;

public class EmptyActivity extends BaseActivity {

    private int showAttempts = 0;

    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showAttempts++;
            AppLog.fine("ads", "try to show lock inter ads times:" + showAttempts);
            int result = AppController.showInterstitial("lock");
            // A nonzero result counts as shown, and the activity closes.
            if (result != 0) {
                finish();
            } else if (showAttempts <= 3) {
                retryHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.loadInterstitial(this, "lock");
        retryHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending retries so the handler cannot show an ad or call finish() after the
        // activity is destroyed.
        retryHandler.removeMessages(0);
    }

}
