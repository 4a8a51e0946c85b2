/*
 * Stores one PIN string under a single key in a private SharedPreferences file. getPin returns an
 * empty string when nothing is stored, which hasPin treats as no PIN. PinManager saves a hashed
 * value here when hashing gives a non-empty result, and the raw input otherwise.
 */
package com.seltatra.hider.vault.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * To store and manage pin code
 */

class PinPreferences {
    private static final String preferencesFileName = "preferences_hider";
    private static final String pinKey = "user_pin_code";

    public static boolean hasPin(Context context) {
        return !TextUtils.isEmpty(getPin(context));
    }

    public static String getPin(Context context) {
        // Because the default is empty, an unset key and a saved empty string look the same to
        // callers.
        return getPreference(context, pinKey, "");
    }

    public static void savePin(Context context, String pin) {
        putPreference(context, pinKey, pin);
    }

    private static String getPreference(Context context, String name, @Nullable String defValue) {
        SharedPreferences sp = getPreferences(context);
        return sp.getString(name, defValue);
    }

    private static void putPreference(Context context, String name, @Nullable String value) {
        SharedPreferences setting = getPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(name, value);
        editor.apply();
        editor.commit();
    }

    private static void removePreference(Context context, String name) {
        SharedPreferences setting = getPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.remove(name);
        editor.apply();
        editor.commit();
    }

    /**
     * Removes the key rather than writing an empty value; afterwards getPin returns the empty
     * default.
     */
    public static void clearPin(Context context) {
        removePreference(context, pinKey);
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }
}
