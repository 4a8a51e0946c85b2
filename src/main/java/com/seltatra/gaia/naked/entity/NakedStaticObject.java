package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Field;

/**
 * A static field of a framework class.
 */
public class NakedStaticObject<T> extends NakedObject<T> {

    public NakedStaticObject(Field field) {
        super(field);
    }

    public T get() {
        return get(null);
    }

    public void set(T value) {
        set(null, value);
    }
}
