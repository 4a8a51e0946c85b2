/*
 * Opens the private "hider_prefs" preferences through the initial application, so callers need no
 * Context of their own.
 */
package com.seltatra.hide.util;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences, reached without a context.
 */
public class Prefs {
    /**
     * get is package-private; classes outside the package use getInt and putInt instead.
     */
    static SharedPreferences get() {
        return AppGlobals.getInitialApplication().getSharedPreferences("hider_prefs", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        get().edit().putInt(key, value).apply();
    }
}
