// Stand-in for Google Analytics v3 (libGoogleAnalyticsServices, not served by any registry here):
// activity starts/stops and events are written to the log instead of sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    /**
     * Context unused; the real tracker reads settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "start " + activity.getLocalClassName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getLocalClassName());
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "send " + params);
    }
}
