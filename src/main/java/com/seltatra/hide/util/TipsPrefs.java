package com.seltatra.hide.util;

import android.content.Context;

/**
 * Whether the floating home bubble shows while a cloned app runs (the settings' "FLOAT_ENABLE").
 */
public class TipsPrefs {
    private static final String KEY = "FLOAT_ENABLE";

    public static boolean isEnabled(Context context) {
        return Prefs.get().getBoolean(KEY, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        Prefs.get().edit().putBoolean(KEY, enabled).apply();
    }
}
