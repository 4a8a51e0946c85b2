package com.seltatra.gaia;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Install flags and paths of installed packages, and the small printers the engine's toString
 * methods share.
 */
public final class PackageFlags {

    /** Install flag: depend on the copy installed in the system rather than copying the apk. */
    private static final int DEPEND_SYSTEM = 32;

    private PackageFlags() {
    }

    /** Google services run from their system copy; any other package is copied. */
    public static int defaultInstallFlags(String packageName) {
        return DuplicateChecker.isDuplicate(packageName) ? DEPEND_SYSTEM : 0;
    }

    /** The apk others may read: the public source dir, else the source dir. */
    public static String getApkPath(ApplicationInfo info) {
        return info.publicSourceDir != null ? info.publicSourceDir : info.sourceDir;
    }

    public static String sourceApkPath(ApplicationInfo info) {
        return getApkPath(info);
    }

    public static String getLibPath(ApplicationInfo info, String abi) {
        return info.nativeLibraryDir;
    }

    public static String[] getSplitCodePaths(ApplicationInfo info) {
        return info.splitPublicSourceDirs != null ? info.splitPublicSourceDirs : info.splitSourceDirs;
    }

    /** Intent flags as names joined by '|', e.g. "FLAG_ACTIVITY_NEW_TASK|0x4". */
    public static String flagsToString(int flags) {
        StringBuilder sb = new StringBuilder();
        for (Field f : Intent.class.getFields()) {
            if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())
                    || !f.getName().startsWith("FLAG_ACTIVITY_")) {
                continue;
            }
            try {
                int bit = f.getInt(null);
                if (Integer.bitCount(bit) == 1 && (flags & bit) != 0) {
                    sb.append(sb.length() == 0 ? "" : "|").append(f.getName());
                    flags &= ~bit;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        if (flags != 0 || sb.length() == 0) {
            sb.append(sb.length() == 0 ? "" : "|").append("0x").append(Integer.toHexString(flags));
        }
        return sb.toString();
    }

    public static void appendValue(StringBuilder sb, String name, Object value) {
        sb.append(name).append('=').append(value).append(", ");
    }

    /** Objects are printed as class@hash, so a big object does not flood the line. */
    public static void appendObject(StringBuilder sb, String name, Object value) {
        appendValue(sb, name, value == null ? null
                : value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value)));
    }

    /** Drops the separator after the last value. */
    public static void finish(StringBuilder sb) {
        if (sb.length() >= 2 && sb.charAt(sb.length() - 2) == ',') {
            sb.setLength(sb.length() - 2);
        }
    }
}
