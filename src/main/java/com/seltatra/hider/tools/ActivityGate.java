/*
 * Provides static hooks that take an application or an activity, plus a helper that runs one of
 * two supplied runnables.
 */
package com.seltatra.hider.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class ActivityGate {
    private static final String TAG = "d";
    private static ArrayList<Runnable> pendingTasks = new ArrayList<>();
    private static Context appContext;
    private static boolean initialized = false;

    static public void setupApplication(Application application) {
    }

    static public void setupActivity(Activity activity) {
    }

    static public void reset() {
    }

    /**
     * Runs the task, or the fallback when no task is given.
     */
    static public void runOrFallback(Activity activity, Runnable task, Runnable fallback) {
        if (task != null) {
            task.run();
        } else if (fallback != null) {
            fallback.run();
        }
    }
}
