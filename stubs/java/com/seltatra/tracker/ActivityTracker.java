// Stand-in for the maker's activity tracking library: records which activity is resumed and which paused, and
// the gallery's events, in the log under the tag "ActivityTracker".
package com.seltatra.tracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ActivityTracker {
    private static final String TAG = "ActivityTracker";
    private static ActivityTracker instance;
    /** Class name of the activity resumed last and not paused since, or null. */
    private String resumed;

    public static synchronized ActivityTracker get(Context context) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public static ActivityTracker getInstance(Context context) {
        return get(context);
    }

    public void onActivityResumed(Activity activity) {
        resumed = activity.getClass().getName();
        Log.i(TAG, "resumed " + resumed);
    }

    public void onActivityPaused(Activity activity) {
        String name = activity.getClass().getName();
        if (name.equals(resumed)) {
            resumed = null;
        }
        Log.i(TAG, "paused " + name);
    }

    public static void track(String event) {
        Log.i(TAG, "event " + event);
    }
}
