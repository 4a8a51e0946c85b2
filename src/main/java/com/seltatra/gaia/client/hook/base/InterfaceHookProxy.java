package com.seltatra.gaia.client.hook.base;

/**
 * A hook handle whose subclass names its hooks in installHooks, which runs when it is built.
 */
public abstract class InterfaceHookProxy<T> extends HookHandle<T> {

    public InterfaceHookProxy(T base) {
        super(base);
        installHooks();
    }

    protected abstract void installHooks();

    protected void addMethodHook(MethodHook hook) {
        addHook(hook);
    }

    public T getProxyInterface() {
        return getProxy();
    }
}
