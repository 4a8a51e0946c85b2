// Stand-in for the maker's common library: typed access to one named SharedPreferences file.
package com.seltatra.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes booleans in the named private SharedPreferences file; each put is applied
 * asynchronously.
 */
public class PreferenceHelper {
    private final String name;

    public PreferenceHelper(String name) {
        this.name = name;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }
}
