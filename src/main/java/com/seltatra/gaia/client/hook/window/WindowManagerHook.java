package com.seltatra.gaia.client.hook.window;

import android.content.Context;
import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookTarget;
import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;
import com.seltatra.gaia.client.hook.base.NamedMethodHook;

@HookTarget(value = WindowManagerTarget.class)
public class WindowManagerHook extends InterfaceHookProxy<IInterface> implements Hook {

    private ServiceHook installed;

    /** Over the service as this host has it when the hook is made. */
    public WindowManagerHook() {
        this(SystemServiceHook.serviceInterface(Context.WINDOW_SERVICE, "android.view.IWindowManager"));
    }

    public WindowManagerHook(IInterface baseInterface) {
        super(baseInterface);
    }

    /**
     * Both methods are registered by name only. How each call is handled is decided entirely by
     * NamedMethodHook.
     */
    @Override
    protected void installHooks() {
        addMethodHook(new NamedMethodHook("addAppToken"));
        addMethodHook(new NamedMethodHook("setScreenCaptureDisabled"));
    }

    @Override
    public void install() {
        installed = SystemServiceHook.install(Context.WINDOW_SERVICE, this);
    }

    @Override
    public boolean isEnvBad() {
        return installed == null || installed.isEnvBad();
    }
}
