/*
 * Shows the installed apps from FloatingApp.appList in a grid; a tap launches the app and a long
 * press opens its details page, and both then close the activity. It registers with FloatingApp so
 * the grid reloads when packages change, and it acts as the ad host for AppController, which
 * stores banner views through the setters and reads the container and placement names through the
 * getters. The appLaunched flag links the click handlers to finish(), so the "allapp" interstitial
 * appears only when the user leaves without picking an app.
 */
package com.sysatix.floating.touch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.sysatix.floating.touch.ads.AppController;
import com.facebook.ads.AdView;

public class AllAppsActivity extends Activity implements FloatingApp.IntentListener, FloatingApp.UpdateListener,
        AppController.ActionListener {

    private GridView appsGrid;
    private PointService.AppListAdapter adapter;
    private ViewGroup adsContainer;
    private AdView fbAdView;
    private com.google.android.gms.ads.AdView adMobView;
    /**
     * Set by both click handlers before they call finish(), and stays false when the user backs
     * out, so finish() can tell the two exits apart.
     */
    private boolean appLaunched = false;

    @Override
    public void onIntent(Context context, Intent intent, boolean isPackageChanged) {
        // When isPackageChanged is false the broadcast is ignored and the grid keeps its current
        // items.
        if (isPackageChanged) {
            // The adapter is reloaded and notified on the UI thread, because the listener may be
            // called from another thread and adapter changes must happen on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(FloatingApp.appList);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void setFbAdView(AdView adView) {
        // AppController stores its Facebook banner here and reads it back through getFbAdView.
        this.fbAdView = adView;
    }

    @Override
    public void setAdMobView(com.google.android.gms.ads.AdView adView) {
        this.adMobView = adView;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public ViewGroup getAdsContainer() {
        return adsContainer;
    }

    @Override
    public String getPlacementName() {
        return "settings";
    }

    @Override
    public String getFbPlacementId() {
        return "YOUR_FB_PLACEMENT_ID";
    }

    @Override
    public AdView getFbAdView() {
        return fbAdView;
    }

    @Override
    public com.google.android.gms.ads.AdView getAdMobView() {
        return adMobView;
    }

    @Override
    public void finish() {
        super.finish();
        // super.finish() runs first, so the interstitial is shown while the activity is already
        // closing; a launch or details-page exit skips it.
        if (!appLaunched) {
            AppController.showInterstitial("allapp");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.all_apps);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        adsContainer = findViewById(R.id.ads_container);
        appsGrid = findViewById(R.id.apps_grid);
        adapter = new PointService.AppListAdapter(this);

        // The adapter gets its items before it is attached to the grid, so the first layout
        // already shows the app list.
        adapter.setItems(FloatingApp.appList);
        appsGrid.setAdapter(adapter);
        appsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                appLaunched = true;
                // The position indexes the adapter's current list; the package and activity class
                // names from it build an explicit launcher intent.
                ResolveInfo info = adapter.getResolveInfo(position);
                Intent intent = FloatingDbHelper.createLauncherIntent(info.activityInfo.packageName, info.activityInfo.name);
                // NEW_TASK starts the chosen app in its own task rather than stacking it on this
                // activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });
        appsGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                appLaunched = true;
                ResolveInfo info = adapter.getResolveInfo(position);
                FloatingActions.openAppDetails(AllAppsActivity.this, info.activityInfo.packageName);
                finish();
                // Returning true consumes the long press, so the item click handler does not also
                // fire.
                return true;
            }
        });

        FloatingApp.addUpdateListener(this);
        FloatingApp.addIntentListener(this);
        onUpdated();

        // Preloads the "allapp" interstitial for finish() and puts a banner into adsContainer.
        AppController.loadInterstitial(this, "allapp");
        AppController.loadBanner(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppController.destroy(this);
        FloatingApp.removeIntentListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.startSession(this);
    }
}
