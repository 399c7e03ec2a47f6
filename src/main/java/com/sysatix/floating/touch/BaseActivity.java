/*
 * Activity base class that keeps paused and destroyed flags and wraps each visible period in
 * tracking calls. onResume clears paused and starts an ActivityHelper session, and onPause ends
 * that session and sets paused. onStart and onStop report to EasyTracker. destroyed is set in
 * onDestroy and cleared in onCreate, so subclasses can check it before touching views after
 * teardown.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;

public class BaseActivity extends Activity {

    protected boolean paused = false;
    protected boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.endSession(this);
        paused = true;
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
        ActivityHelper.startSession(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
