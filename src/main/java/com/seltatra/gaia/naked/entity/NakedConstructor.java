/*
 * Wraps a reflected constructor so callers create instances with a plain call. An exception thrown
 * by the constructor itself is rethrown unchanged, and any other reflective failure is wrapped in
 * a RuntimeException.
 */
package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A constructor of a framework class.
 */
public class NakedConstructor<T> {
    private final Constructor<?> constructor;

    public NakedConstructor(Constructor<?> constructor) {
        this.constructor = constructor;
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw NakedMethod.<RuntimeException>sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
