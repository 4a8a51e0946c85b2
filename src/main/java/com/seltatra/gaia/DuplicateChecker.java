package com.seltatra.gaia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Google services packages: the engine does not keep its own clone of them (they are dropped at
 * boot and never get extra requirements); installed, they go through the duplicate provider and
 * their files are cloned to the mirror, so both halves reach them.
 */
public final class DuplicateChecker {

    private static final Set<String> GMS_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.android.vending"));

    private DuplicateChecker() {
    }

    public static boolean isDuplicate(String packageName) {
        return GMS_PACKAGES.contains(packageName);
    }

    public static boolean isDuplicateApp(String packageName) {
        return GMS_PACKAGES.contains(packageName);
    }

    public static boolean shouldCloneToMirror(String packageName) {
        return GMS_PACKAGES.contains(packageName);
    }
}
