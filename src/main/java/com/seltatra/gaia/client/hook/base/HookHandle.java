package com.seltatra.gaia.client.hook.base;

import com.seltatra.gaia.hook.MethodHandler;
import com.seltatra.gaia.hook.ProxyBuilder;

/**
 * Holds a real interface and the hooks for it, and builds, once, the proxy that routes each call
 * to the hook for its method name or else straight to the real interface.
 */
public class HookHandle<T> {

    private HookRegistry registry;
    private final T base;
    private T proxy;

    public HookHandle(T base) {
        this(new HookRegistry(), base);
    }

    protected HookHandle(HookRegistry registry, T base) {
        this.registry = registry;
        this.base = base;
    }

    public void addHook(MethodHook hook) {
        registry.addHook(hook);
    }

    public T getBaseInterface() {
        return base;
    }

    public T getProxy() {
        if (proxy == null) {
            ProxyBuilder<T> builder = new ProxyBuilder<>(base);
            for (MethodHandler hook : registry.getHooks()) {
                builder.addHandler(hook);
            }
            proxy = builder.build();
        }
        return proxy;
    }

    /**
     * Takes over the other handle's hooks and its proxy.
     */
    public void attach(HookHandle<T> other) {
        registry = other.registry;
        proxy = other.getProxy();
    }

    HookRegistry getRegistry() {
        return registry;
    }

    void setProxy(T proxy) {
        this.proxy = proxy;
    }
}
