package com.seltatra.gaia.client.hook.base;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.hook.MethodHandler;

import java.lang.reflect.Method;

/**
 * Handles calls to one method of a hooked interface, matched by getMethodName. who is the real
 * interface, so method.invoke(who, args) reaches the service. invoke runs beforeCall, call and
 * afterCall in turn; a subclass that overrides invoke answers alone.
 */
public abstract class MethodHook implements MethodHandler {

    public abstract String getMethodName();

    @Override
    public String getName() {
        return getMethodName();
    }

    /**
     * Returning false skips the call; the caller then gets null.
     */
    public boolean beforeCall(Object who, Method method, Object... args) {
        return true;
    }

    /**
     * Calls the real method. An exception thrown there leaves as its InvocationTargetException,
     * which the proxy unwraps for the caller.
     */
    public Object call(Object who, Method method, Object... args) {
        try {
            return method.invoke(who, args);
        } catch (Throwable t) {
            throw MethodHook.<RuntimeException>sneakyThrow(t);
        }
    }

    public Object afterCall(Object who, Method method, Object[] args, Object result) {
        return result;
    }

    @Override
    public Object invoke(Object who, Method method, Object... args) {
        if (!beforeCall(who, method, args)) {
            return null;
        }
        return afterCall(who, method, args, call(who, method, args));
    }

    protected String getHostPackageName() {
        return ClientEnvironment.get().getHostPackageName();
    }

    protected int getUid() {
        return ClientEnvironment.get().getUid();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
