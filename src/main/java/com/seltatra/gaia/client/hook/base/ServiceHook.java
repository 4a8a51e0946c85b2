package com.seltatra.gaia.client.hook.base;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.hook.MethodHandler;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;

import java.util.List;

/**
 * Hooks a system service by name: install (from the service hook it extends) wraps the service's
 * interface in the hooks of the handle that createHookHandle (or createProxy) makes, and puts a
 * binder into the ServiceManager cache whose local interface is that proxy.
 */
public class ServiceHook extends com.seltatra.gaia.hook.ServiceHook implements Hook {

    private final String serviceName;
    private final NakedStaticMethod<IInterface> asInterface;
    private final IInterface base;
    private HookHandle<IInterface> handle;

    /**
     * The real interface is read at install time, from the service's binder through asInterface.
     */
    public ServiceHook(String serviceName, NakedStaticMethod<IInterface> asInterface) {
        this(serviceName, asInterface, null);
    }

    public ServiceHook(String serviceName, IInterface base) {
        this(serviceName, null, base);
    }

    private ServiceHook(String serviceName, NakedStaticMethod<IInterface> asInterface, IInterface base) {
        this.serviceName = serviceName;
        this.asInterface = asInterface;
        this.base = base;
    }

    protected HookHandle<IInterface> createHookHandle(IInterface base) {
        return createProxy(base);
    }

    protected HookHandle<IInterface> createProxy(IInterface base) {
        return new HookHandle<>(base);
    }

    /**
     * Runs inside install once the proxy is built and set, just before its binder is cached.
     * Subclasses add their own steps after super.hook().
     */
    public void hook() {
    }

    @Override
    protected IInterface fetchInterface() {
        IInterface real = base != null ? base
                : asInterface.call(ServiceManagerN.G.getService.call(serviceName));
        handle = createHookHandle(real);
        return handle.getBaseInterface();
    }

    @Override
    protected List<MethodHandler> getMethodHooks() {
        return handle.getRegistry().getHooks();
    }

    @Override
    protected String getServiceName() {
        return serviceName;
    }

    @Override
    protected void setInterface(IInterface proxy) {
        handle.setProxy(proxy);
        hook();
    }

    @Override
    public boolean isEnvBad() {
        IBinder cached = ServiceManagerN.G.sCache.get().get(serviceName);
        return handle == null || cached == null || cached.queryLocalInterface(null) != handle.getProxy();
    }
}
