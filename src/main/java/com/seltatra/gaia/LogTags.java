package com.seltatra.gaia;

import android.Manifest;
import android.os.Build;
import android.os.Process;

/**
 * Log tags and the engine's naming constants. forClass, tagOf, getTag, tagFor, tag and
 * buildTagForClass are one function under the names its callers use.
 */
public final class LogTags {
    private static final String PREFIX = "Gaia.";

    /** The host package; the 64-bit helper package is this name plus ".helper64". */
    public static final String HOST_PACKAGE = "com.app.hider.master.vault.dialer";
    public static final String HELPER_PACKAGE = HOST_PACKAGE + ".helper64";

    /** Stub indexes from here on are served by the 64-bit helper package. */
    private static final int FIRST_64BIT_STUB = 200;

    public static final String STUB_ACTIVITY_PREFIX = "com.seltatra.gaia.client.stub.StubActivity$";
    public static final String STUB_ACTIVITY_ALT_PREFIX = "com.seltatra.gaia.client.stub.StubDialog$";

    /** Runtime permissions the guests' sandbox needs from the user (the shared sdcard dir). */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** Whether this process runs 64-bit code. */
    public static final boolean is64Bit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Process.is64Bit();

    /** Whether this process belongs to the 64-bit helper package. */
    public static final boolean helperMode = HELPER_PACKAGE.equals(currentPackageName());

    private LogTags() {
    }

    public static String forClass(Class<?> clazz) {
        return PREFIX + clazz.getSimpleName();
    }

    public static String tagOf(Class<?> clazz) {
        return forClass(clazz);
    }

    public static String getTag(Class<?> clazz) {
        return forClass(clazz);
    }

    public static String tagFor(Class<?> clazz) {
        return forClass(clazz);
    }

    public static String tag(Class<?> clazz) {
        return forClass(clazz);
    }

    public static String buildTagForClass(Class<?> clazz) {
        return forClass(clazz);
    }

    public static boolean is64Bit(int vpid) {
        return vpid >= FIRST_64BIT_STUB;
    }

    public static String activityStubName(int vpid) {
        return STUB_ACTIVITY_PREFIX + "C" + vpid;
    }

    public static String dialogStubName(int vpid) {
        return STUB_ACTIVITY_ALT_PREFIX + "C" + vpid;
    }

    /** Authorities of the engine's own providers (host and helper) start with this. */
    public static String getAuthorityPrefix() {
        return HOST_PACKAGE + ".";
    }

    /** The engine's own packages, which are never bound as a guest. */
    public static boolean isSkippedPackage(String packageName) {
        return HOST_PACKAGE.equals(packageName) || HELPER_PACKAGE.equals(packageName);
    }

    public static boolean isSystemPackage(String packageName) {
        return packageName != null && (packageName.equals("android") || packageName.startsWith("com.android."));
    }

    private static String currentPackageName() {
        try {
            return android.app.ActivityThread.currentPackageName();
        } catch (Throwable e) {
            return null;
        }
    }
}
