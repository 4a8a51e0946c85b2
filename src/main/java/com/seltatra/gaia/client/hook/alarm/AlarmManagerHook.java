/*
 * Wraps the alarm service interface in a method-hooking proxy that changes or answers three calls.
 * The no-argument constructor looks up the service interface by name. install registers this proxy
 * as the alarm service through SystemServiceHook and keeps the returned ServiceHook, which
 * isEnvBad consults. set keeps its call with rewritten arguments, while setTime and setTimeZone
 * get fixed values from invoke.
 */
package com.seltatra.gaia.client.hook.alarm;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.os.WorkSource;

import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.helper.utils.ArrayUtils;

import java.lang.reflect.Method;

public class AlarmManagerHook extends InterfaceHookProxy<IInterface> implements Hook {

    /**
     * Null until install has run; isEnvBad treats null as bad.
     */
    private ServiceHook installed;

    /** Over the service as this host has it when the hook is made. */
    public AlarmManagerHook() {
        this(SystemServiceHook.serviceInterface(Context.ALARM_SERVICE, "android.app.IAlarmManager"));
    }

    public AlarmManagerHook(IInterface baseInterface) {
        super(baseInterface);
    }

    @Override
    protected void installHooks() {
        addMethodHook(new AlarmSetHook());
        addMethodHook(new AlarmSetTimeHook());
        addMethodHook(new AlarmSetTimeZoneHook());
    }

    private static class AlarmSetHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "set";
        }

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            // On N and later, a String first argument is replaced with the host package name, so
            // that is the package the service receives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (args[0] instanceof String) {
                    args[0] = getHostPackageName();
                }
            }

            // Only the first WorkSource argument is cleared; any later ones stay as passed.
            int idx = ArrayUtils.indexOfFirst(args, WorkSource.class);
            if (idx >= 0) {
                args[idx] = null;
            }
            return true;
        }
    }

    private static class AlarmSetTimeHook extends MethodHook {
        @Override
        public String getMethodName() {
            return "setTime";
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) {
            // The result depends only on the SDK level: false on Lollipop and later, null before.
            // The arguments are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            return null;
        }
    }

    private static class AlarmSetTimeZoneHook extends MethodHook {
        @Override
        public String getMethodName() {
            return "setTimeZone";
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) {
            // Every setTimeZone call gets null from invoke, whatever its arguments.
            return null;
        }
    }

    @Override
    public void install() {
        installed = SystemServiceHook.install(Context.ALARM_SERVICE, this);
    }

    @Override
    public boolean isEnvBad() {
        return installed == null || installed.isEnvBad();
    }
}
