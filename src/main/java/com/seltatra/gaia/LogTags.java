package com.seltatra.gaia;

/**
 * Log tags and the engine's naming constants. forClass, tagOf, getTag, tagFor, tag and
 * buildTagForClass are one function under the names its callers use.
 */
public final class LogTags {
    private static final String PREFIX = "Gaia.";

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
}
