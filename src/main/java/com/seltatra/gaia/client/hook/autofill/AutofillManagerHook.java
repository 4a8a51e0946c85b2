/*
 * Hooks the autofill manager service on O and later, building the interface proxy when ServiceHook
 * asks for one. The service name comes from the context for AutofillManager, and the stub's
 * asInterface converts the binder. createProxy hands the system interface to buildHooks, which
 * registers three method hooks. updateOrRestartSession and startSession are logged and answered
 * with 0 from invoke. isServiceEnabled has its arguments passed through ArgUtils.fixArgs before
 * the base beforeCall runs.
 */
package com.seltatra.gaia.client.hook.autofill;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;
import android.view.autofill.AutofillManager;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;
import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.client.hook.utils.ArgUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.view.IAutoFillManagerN;

import java.lang.reflect.Method;

@RequiresApi(Build.VERSION_CODES.O)
public class AutofillManagerHook extends ServiceHook {
    private static final String LOG_TAG = LogTags.getTag(AutofillManagerHook.class);

    /**
     * Each call builds a new InterfaceHookProxy over the given system interface; nothing is cached
     * here.
     */
    @Override
    protected HookHandle<IInterface> createProxy(IInterface systemBase) {
        return buildHooks(systemBase);
    }

    public AutofillManagerHook(Context context) {
        super(context.getSystemServiceName(AutofillManager.class), IAutoFillManagerN.G.Stub.asInterface);
    }

    /**
     * Protected and not final, so a subclass can override it to register a different set of hooks
     * over the same base.
     */
    protected InterfaceHookProxy<IInterface> buildHooks(IInterface systemBase) {
        return new InterfaceHookProxy<IInterface>(systemBase) {
            @Override
            protected void installHooks() {

                addMethodHook(new MethodHook() {
                    @Override
                    public String getMethodName() {
                        return "updateOrRestartSession";
                    }

                    @Override
                    public Object invoke(Object who, Method method, Object... args) {
                        // args is cast to Object so the whole array is logged as one value rather
                        // than spread as varargs.
                        Logger.trace(LOG_TAG, "method: " + getMethodName(), (Object) args);
                        // Boxed to Integer 0 and returned for every call, whatever the arguments.
                        return 0;
                    }
                });


                addMethodHook(new MethodHook() {
                    @Override
                    public String getMethodName() {
                        return "startSession";
                    }

                    @Override
                    public Object invoke(Object who, Method method, Object... args) {
                        // Same handling as updateOrRestartSession: the call is logged and answered
                        // with 0.
                        Logger.trace(LOG_TAG, "method: " + getMethodName(), (Object) args);

                        return 0;
                    }
                });


                addMethodHook(new MethodHook() {
                    @Override
                    public String getMethodName() {
                        return "isServiceEnabled";
                    }

                    @Override
                    public boolean beforeCall(Object who, Method method, Object... args) {
                        Logger.trace(LOG_TAG, "method: " + getMethodName(), (Object) args);

                        // fixArgs works on this same array, which is then passed to
                        // super.beforeCall, so the base sees whatever fixArgs changed.
                        ArgUtils.fixArgs(args);

                        return super.beforeCall(who, method, args);
                    }
                });
            }
        };
    }
}
