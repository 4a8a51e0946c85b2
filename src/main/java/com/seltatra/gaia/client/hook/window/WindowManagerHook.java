package com.seltatra.gaia.client.hook.window;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookTarget;
import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;
import com.seltatra.gaia.client.hook.base.NamedMethodHook;

@HookTarget(value = WindowManagerTarget.class)
public class WindowManagerHook extends InterfaceHookProxy<IInterface> {

    public WindowManagerHook(IInterface baseInterface) {
        super(baseInterface);
    }

    /**
     * Both methods are registered by name only. How each call is handled is decided entirely by
     * NamedMethodProxy.
     */
    @Override
    protected void installHooks() {
        addMethodHook(new NamedMethodHook("addAppToken"));
        addMethodHook(new NamedMethodHook("setScreenCaptureDisabled"));
    }
}
