package com.seltatra.gaia.client.stub.proxies;

import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;

import java.util.ArrayList;
import java.util.List;

/**
 * A hook on one framework service, named as ServiceManager knows it, whose AIDL interface is
 * given by name: the methods a subclass names in its constructor pass through the Rules given
 * them, every other call goes to the service unchanged. A host without the service (or the
 * interface) makes install throw, which InvocationStubManager reports.
 */
public class SystemServiceHook extends ServiceHook {

    private final String serviceName;
    private final List<MethodHook> rules = new ArrayList<>();

    public SystemServiceHook(String serviceName, String aidlInterface) {
        super(serviceName, stubOf(aidlInterface));
        this.serviceName = serviceName;
    }

    private static NakedStaticMethod<IInterface> stubOf(String aidlInterface) {
        try {
            return new NakedStaticMethod<>(Class.forName(aidlInterface + "$Stub")
                    .getMethod("asInterface", IBinder.class));
        } catch (ReflectiveOperationException e) {
            try {
                return new NakedStaticMethod<>(SystemServiceHook.class.getDeclaredMethod("noInterface", IBinder.class));
            } catch (NoSuchMethodException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /** The interface of a service whose AIDL this host lacks: none. Public, as reflection calls it. */
    public static IInterface noInterface(IBinder binder) {
        return null;
    }

    protected void add(MethodHook... hooks) {
        for (MethodHook hook : hooks) {
            rules.add(hook);
        }
    }

    /** The guest's package and uid become the host's in these methods' arguments. */
    protected void host(String... methods) {
        for (String method : methods) {
            rules.add(Rules.identity(method));
        }
    }

    @Override
    protected HookHandle<IInterface> createHookHandle(IInterface base) {
        if (base == null) {
            throw new IllegalStateException("no " + serviceName + " service on this host");
        }
        HookHandle<IInterface> handle = new HookHandle<>(base);
        for (MethodHook rule : rules) {
            handle.addHook(rule);
        }
        return handle;
    }

    /** The named service's interface on this host, or null. */
    public static IInterface serviceInterface(String serviceName, String aidlInterface) {
        return stubOf(aidlInterface).call(ServiceManagerN.G.getService.call(serviceName));
    }

    /**
     * Installs a hook handle built elsewhere (its own hooks over the service's interface) as the
     * named service; the returned hook tells whether it is still in place.
     */
    public static ServiceHook install(String serviceName, final HookHandle<IInterface> handle) {
        ServiceHook hook = new ServiceHook(serviceName, handle.getBaseInterface()) {
            @Override
            protected HookHandle<IInterface> createProxy(IInterface base) {
                return handle;
            }
        };
        hook.install();
        return hook;
    }
}
