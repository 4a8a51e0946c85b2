/*
 * Replaces the activity-manager interface that this process caches with the proxy interface from
 * an ActivityManagerProxy, and registers the same proxy for the activity service. install chooses
 * where the cached interface lives by SDK level and by the declared type of gDefault. isEnvBad
 * checks afterwards that the default lookup still returns the proxy.
 */
package com.seltatra.gaia.client.hook.activity;

import android.content.Context;
import android.os.IInterface;

import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.naked.victims.android.app.ActivityManagerN;
import com.seltatra.gaia.naked.victims.android.app.ActivityManagerNativeN;
import com.seltatra.gaia.naked.victims.android.app.IActivityManagerN;
import com.seltatra.gaia.naked.victims.android.util.SingletonN;

public class ActivityManagerHook implements Hook {
    /**
     * The proxy wraps whatever getDefault returns when this object is built. That is before
     * install swaps anything in.
     */
    private ActivityManagerProxy proxy = new ActivityManagerProxy(ActivityManagerNativeN.G.getDefault.call());

    @Override
    public void install() {
        // On O and later the interface sits inside a Singleton held by ActivityManager, so that
        // Singleton's cached mInstance is overwritten instead of a static field.
        if (SdkCompat.isAtLeastO()) {
            Object mInstance = ActivityManagerN.O26.IActivityManagerSingleton.get();
            SingletonN.G.mInstance.set(mInstance, proxy.getProxyInterface());
        } else if (ActivityManagerNativeN._N25.gDefault.type() == IActivityManagerN.G.ORG_CLASS) {
            ActivityManagerNativeN._N25.gDefault.set(proxy.getProxyInterface());
        } else if (ActivityManagerNativeN._N25.gDefault.type() == SingletonN.G.ORG_CLASS) {
            Object mInstance = ActivityManagerNativeN._N25.gDefault.get();
            SingletonN.G.mInstance.set(mInstance, proxy.getProxyInterface());
        }

        // The service hook gets this handle back from createProxy, so it shares the proxy's method
        // handling instead of building its own.
        HookHandle<IInterface> hookHandle = new HookHandle<>(proxy.getBaseInterface());
        hookHandle.attach(proxy);

        new ServiceHook(Context.ACTIVITY_SERVICE, proxy.getBaseInterface()) {
            @Override
            protected HookHandle<IInterface> createProxy(IInterface systemBase) {
                return hookHandle;
            }
        }.install();

    }

    @Override
    public boolean isEnvBad() {
        // Identity comparison: it reports bad whenever getDefault yields anything other than this
        // proxy's object, for example after the cached interface has been reset.
        return ActivityManagerNativeN.G.getDefault.call() != proxy.getProxyInterface();
    }
}
