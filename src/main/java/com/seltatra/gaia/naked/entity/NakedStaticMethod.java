package com.seltatra.gaia.naked.entity;

import java.lang.reflect.Method;

/**
 * A static method of a framework class. An exception thrown by the method reaches the caller as
 * itself.
 */
public class NakedStaticMethod<T> {
    private final NakedMethod<T> method;

    public NakedStaticMethod(Method method) {
        this.method = new NakedMethod<>(method);
    }

    public T call(Object... args) {
        return method.call(null, args);
    }

    public Class<?>[] paramList() {
        return method.paramList();
    }
}
