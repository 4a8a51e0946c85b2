/*
 * Answers platform-level questions by comparing Build.VERSION.SDK_INT with a version code through
 * atLeast. Aliases that share a threshold delegate to one method, so changing that method moves
 * all of them at once.
 */
package com.seltatra.gaia.helper.compat;

import android.os.Build;

/**
 * Platform-level checks. Several callers name the same level differently; each name is kept.
 */
public final class SdkCompat {

    private SdkCompat() {
    }

    /**
     * Inclusive: on API 26, atLeast(O) is true.
     */
    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isAtLeastJellyBean() {
        return atLeast(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isJellyBeanOrAbove() {
        return isAtLeastJellyBean();
    }

    /** Lollipop only (API 21 and 22). */
    public static boolean isLollipop() {
        // API 21 and 22 give true; 23 fails the second test.
        return atLeast(Build.VERSION_CODES.LOLLIPOP) && !atLeast(Build.VERSION_CODES.M);
    }

    public static boolean isArtRuntime() {
        // isArtRuntime, supportsJobScheduler and supportsSplitApk each call atLeast(LOLLIPOP)
        // themselves, so changing one does not change the others.
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsJobScheduler() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsSplitApk() {
        return atLeast(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAndroidN() {
        return atLeast(Build.VERSION_CODES.N);
    }

    /**
     * The one O check: isAtLeastO, isAtLeastOreo, isOreoOrLater, isOreoOrAbove, hasStorageManager,
     * isAutofillSupported and shouldLowerPriority all delegate here.
     */
    public static boolean isNewApi() {
        return atLeast(Build.VERSION_CODES.O);
    }

    public static boolean isAtLeastO() {
        return isNewApi();
    }

    public static boolean isAtLeastOreo() {
        return isNewApi();
    }

    public static boolean isOreoOrLater() {
        return isNewApi();
    }

    public static boolean isOreoOrAbove() {
        return isNewApi();
    }

    public static boolean hasStorageManager() {
        return isNewApi();
    }

    public static boolean isAutofillSupported() {
        return isNewApi();
    }

    /** From O on a foreground service's notification can't be hidden, so it is kept low. */
    public static boolean shouldLowerPriority() {
        return isNewApi();
    }

    public static boolean isAtLeastP() {
        return atLeast(Build.VERSION_CODES.P);
    }
}
