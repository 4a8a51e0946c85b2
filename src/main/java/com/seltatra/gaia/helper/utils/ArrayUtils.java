package com.seltatra.gaia.helper.utils;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Array searches and conversions.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** The index of the first element equal to value, or -1. */
    public static int indexOf(Object[] array, Object value) {
        return indexOf(array, value, 0);
    }

    /** The index of the first element equal to value at or after from, or -1. */
    public static int indexOf(Object[] array, Object value, int from) {
        for (int i = from; i < array.length; i++) {
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first element that is an instance of type, or -1. */
    public static int indexOfFirst(Object[] array, Class<?> type) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (type.isInstance(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The keys of map that are not in keys. */
    public static Collection<Integer> keysNotIn(SparseArray<?> map, int[] keys) {
        List<Integer> result = new ArrayList<>();
        outer:
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i);
            for (int k : keys) {
                if (k == key) {
                    continue outer;
                }
            }
            result.add(key);
        }
        return result;
    }

    public static int[] toIntArray(Collection<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer v : values) {
            result[i++] = v;
        }
        return result;
    }
}
