package com.seltatra.gaia.helper.utils;

import android.content.pm.ApplicationInfo;

/**
 * Facts about an installed application.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** A system app, updated or not. */
    public static boolean isSystemApp(ApplicationInfo info) {
        return info != null
                && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }
}
