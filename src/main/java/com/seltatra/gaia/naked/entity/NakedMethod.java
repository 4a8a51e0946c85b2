/*
 * Wraps a reflected Method so it can be invoked without checked exceptions. It also exposes the
 * method's parameter types for callers that build argument arrays.
 */
package com.seltatra.gaia.naked.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method of a framework class. An exception thrown by the method reaches the caller as itself.
 */
public class NakedMethod<T> {
    private final Method method;

    public NakedMethod(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw NakedMethod.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Class<?>[] paramList() {
        return method.getParameterTypes();
    }

    /**
     * The cast to a type variable is unchecked, so any Throwable, checked or not, leaves through a
     * signature that declares only RuntimeException. Callers put throw before the call so the
     * compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
