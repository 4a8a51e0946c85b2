package com.seltatra.gaia.helper.utils;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;

/**
 * Component names of manifest components.
 */
public final class ComponentUtils {

    private ComponentUtils() {
    }

    public static ComponentName componentOf(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    /** Null-safe equality. */
    public static boolean isSameComponent(ComponentName a, ComponentName b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A manifest class name as written: ".Foo" and "Foo" are relative to the package. */
    public static String resolveClassName(String packageName, String className) {
        if (className.startsWith(".")) {
            return packageName + className;
        }
        if (className.indexOf('.') < 0) {
            return packageName + "." + className;
        }
        return className;
    }
}
