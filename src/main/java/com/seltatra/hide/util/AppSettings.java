/*
 * Reads and writes home-screen values in the shared preferences from Prefs, and each setter saves
 * with apply. The clone order is stored as one comma-joined string and read back as a fresh list.
 * The open counters read the stored value and write it back plus one.
 */
package com.seltatra.hide.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home-screen settings kept in {@link Prefs}: the order of the cloned apps, the floating bubble's
 * place, app-open counters and the rate-us prompt.
 */
public class AppSettings {
    private static final String KEY_PKG_ORDERS = "virtual_pkg_orders";
    private static final String KEY_FAB_X = "fab_last_x";
    private static final String KEY_FAB_Y = "fab_last_y";
    private static final String KEY_OPEN_COUNT = "success_app_open_count";
    private static final String KEY_DUAL_OPEN_COUNT = "dual_app_open_count_";
    private static final String KEY_SHOW_RATE_US = "show_rate_us";

    public static List<String> getVirtualPkgOrders() {
        String orders = Prefs.get().getString(KEY_PKG_ORDERS, "");
        // An empty or missing value gives an empty list; otherwise "a,b,c" becomes [a, b, c]. The
        // ArrayList copy lets callers add or remove, which a bare Arrays.asList view would refuse.
        return TextUtils.isEmpty(orders) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(orders.split(",")));
    }

    public static void setVirtualPkgOrders(List<String> pkgs) {
        Prefs.get().edit().putString(KEY_PKG_ORDERS, TextUtils.join(",", pkgs)).apply();
    }

    public static float getFabLastX() {
        return Prefs.get().getFloat(KEY_FAB_X, 0f);
    }

    public static float getFabLastY() {
        return Prefs.get().getFloat(KEY_FAB_Y, 0f);
    }

    public static void setFabLastX(float x) {
        Prefs.get().edit().putFloat(KEY_FAB_X, x).apply();
    }

    public static void setFabLastY(float y) {
        Prefs.get().edit().putFloat(KEY_FAB_Y, y).apply();
    }

    public static void incrementSuccessAppOpenCount() {
        // An unset counter reads as 0, so the first call stores 1.
        Prefs.get().edit().putInt(KEY_OPEN_COUNT, Prefs.get().getInt(KEY_OPEN_COUNT, 0) + 1).apply();
    }

    public static void incrementDualAppOpenCount(String pkg) {
        // Each package gets its own key by appending its name, for example
        // "dual_app_open_count_com.example.app".
        String key = KEY_DUAL_OPEN_COUNT + pkg;
        Prefs.get().edit().putInt(key, Prefs.get().getInt(key, 0) + 1).apply();
    }

    public static void setShowRateUs(boolean show) {
        Prefs.get().edit().putBoolean(KEY_SHOW_RATE_US, show).apply();
    }
}
