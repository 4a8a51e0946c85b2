package com.seltatra.gaia.helper.utils;

/**
 * Rewrites stored paths from one base directory to another.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /** path with its leading from replaced by to; any other path (or null) as it is. */
    public static String replacePrefix(String path, String from, String to) {
        if (path != null && path.startsWith(from)) {
            return to + path.substring(from.length());
        }
        return path;
    }

    /** Rewrites each element in place; a null array is left alone. */
    public static void replacePrefix(String[] paths, String from, String to) {
        if (paths == null) {
            return;
        }
        for (int i = 0; i < paths.length; i++) {
            paths[i] = replacePrefix(paths[i], from, to);
        }
    }
}
