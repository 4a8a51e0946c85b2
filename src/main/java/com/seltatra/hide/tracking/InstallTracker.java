/*
 * Logs the app's tracking events as single info lines. Each public method passes an event name and
 * its values to track, which joins them with spaces under one tag. A single shared instance is
 * made when the class loads and is returned by getInstance. The Context arguments are accepted but
 * never read.
 */
package com.seltatra.hide.tracking;

import android.content.Context;
import android.util.Log;

/**
 * The app's event tracker: installs, hides and opens of cloned apps, ad impressions and the
 * gallery actions. Each event is written to the log under the tag "InstallTracker".
 */
public class InstallTracker {
    private static final String TAG = "InstallTracker";
    private static final InstallTracker INSTANCE = new InstallTracker();

    public static InstallTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the line by appending a space and then each param's string form. For example,
     * trackInstall(10, "com.x", true) logs "install 10 com.x true"; with no params only the event
     * name is logged.
     */
    private void track(String event, Object... params) {
        StringBuilder line = new StringBuilder(event);
        for (Object p : params) {
            line.append(' ').append(p);
        }
        Log.i(TAG, line.toString());
    }

    public void trackInstall(int userId, String pkg, boolean success) {
        track("install", userId, pkg, success);
    }

    public void trackHidden(int userId, String pkg, boolean hidden) {
        track("hidden", userId, pkg, hidden);
    }

    public void reportOpenResult(Context context, String pkg, String result) {
        track("open", pkg, result);
    }

    public void logEvent(Context context, String event) {
        track(event);
    }

    public void trackSplashAdImpression(Context context, boolean frequencyFlag) {
        track("splash_ad_impression", frequencyFlag);
    }

    public void trackSplashAdShown(Context context, boolean frequencyFlag) {
        track("splash_ad_shown", frequencyFlag);
    }

    public void trackCardAdImpression(Context context) {
        track("card_ad_impression");
    }

    public void trackCardAdImpressionShown(Context context, boolean shown) {
        track("card_ad_impression_shown", shown);
    }

    public void trackCardAdShown(Context context) {
        track("card_ad_shown");
    }
}
