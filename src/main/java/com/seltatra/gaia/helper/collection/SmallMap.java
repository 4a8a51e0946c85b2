package com.seltatra.gaia.helper.collection;

import java.util.HashMap;

/**
 * A map sized for a known, small number of entries.
 */
public class SmallMap<K, V> extends HashMap<K, V> {

    public SmallMap(int capacity) {
        super(capacity);
    }
}
