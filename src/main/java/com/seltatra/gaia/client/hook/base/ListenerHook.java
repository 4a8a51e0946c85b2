package com.seltatra.gaia.client.hook.base;

/**
 * A named hook for registering or removing a listener with the service.
 */
public class ListenerHook extends NamedMethodHook {

    public ListenerHook(String methodName) {
        super(methodName);
    }
}
