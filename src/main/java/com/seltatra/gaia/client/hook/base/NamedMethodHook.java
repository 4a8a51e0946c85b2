package com.seltatra.gaia.client.hook.base;

import com.seltatra.gaia.client.hook.utils.ArgUtils;

import java.lang.reflect.Method;

/**
 * Hooks a method by name only: its arguments are fixed to the host's identity and the call goes on
 * to the real service.
 */
public class NamedMethodHook extends MethodHook {

    private final String methodName;

    public NamedMethodHook(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public boolean beforeCall(Object who, Method method, Object... args) {
        ArgUtils.fixArgs(args);
        return true;
    }
}
