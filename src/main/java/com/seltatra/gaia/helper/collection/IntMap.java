package com.seltatra.gaia.helper.collection;

import android.util.SparseArray;

/**
 * A map from int keys to values.
 */
public class IntMap<T> extends SparseArray<T> {
}
