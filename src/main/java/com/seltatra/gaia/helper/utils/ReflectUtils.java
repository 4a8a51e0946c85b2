package com.seltatra.gaia.helper.utils;

/**
 * Helpers for reflective calls.
 */
public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * Gives each unset (null) argument of a primitive parameter its zero value, so the arguments
     * can be passed to Method.invoke.
     */
    public static void fill(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null || !types[i].isPrimitive()) {
                continue;
            }
            Class<?> t = types[i];
            if (t == boolean.class) {
                args[i] = false;
            } else if (t == char.class) {
                args[i] = (char) 0;
            } else if (t == long.class) {
                args[i] = 0L;
            } else if (t == float.class) {
                args[i] = 0f;
            } else if (t == double.class) {
                args[i] = 0d;
            } else if (t == byte.class) {
                args[i] = (byte) 0;
            } else if (t == short.class) {
                args[i] = (short) 0;
            } else {
                args[i] = 0;
            }
        }
    }
}
