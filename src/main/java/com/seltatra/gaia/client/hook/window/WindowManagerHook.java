package com.seltatra.gaia.client.hook.window;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookTarget;
import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;
import com.seltatra.gaia.client.hook.base.NamedMethodProxy;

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
        addMethodHook(new NamedMethodProxy("addAppToken"));
        addMethodHook(new NamedMethodProxy("setScreenCaptureDisabled"));
    }
}
