/*
 * Gets and sets one reflected field, with null as the receiver for static fields. T is only an
 * unchecked cast, so a value of the wrong type fails where the caller uses it. Access failures
 * become RuntimeExceptions.
 */
package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Field;

/**
 * An instance field of a framework class.
 */
public class NakedObject<T> {
    private final Field field;

    public NakedObject(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            return (T) field.get(receiver);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void set(Object receiver, T value) {
        try {
            field.set(receiver, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Class<?> type() {
        return field.getType();
    }
}
