package com.sysatix.floating.touch.stats;

import android.content.Context;
import android.os.SystemClock;

import com.sysatix.floating.touch.ActivityHelper;

import java.util.HashMap;

/**
 * Records how long each page stays open.
 */
public class StatsHelper
{
    /**
     * Only the application context is kept, so this static field never holds a page. onPageEnd
     * reports with the last context stored here.
     */
    private static Context context = null;
    private static HashMap<String, Long> startTimes = new HashMap<String, Long>();
    
    public static void onPageStart(Context ctx, String page)
    {
        context = ctx.getApplicationContext();
        // Starting a page again before it ends replaces its earlier start time.
        startTimes.put(page, SystemClock.elapsedRealtime());
    }
    
    public static void onPageEnd(String page)
    {
        Long start = startTimes.remove(page);
        // A page that was never started, or already ended, has no time to record.
        if (start == null)
        {
            return;
        }
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", page);
        // Whole seconds, rounded down: 2999 ms reports "2".
        params.put("seconds", String.valueOf((SystemClock.elapsedRealtime() - start) / 1000));
        ActivityHelper.trackEventWithParams(context, "page_time", params);
    }
    
    public static void onDestroy()
    {
        startTimes.clear();
        context = null;
    }
}
