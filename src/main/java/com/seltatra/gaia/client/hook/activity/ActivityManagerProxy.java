package com.seltatra.gaia.client.hook.activity;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.InterfaceHookProxy;

/**
 * The proxy over the IActivityManager that ActivityManagerHook installs. It names no method hook,
 * so every call reaches the real interface unchanged.
 */
public class ActivityManagerProxy extends InterfaceHookProxy<IInterface> {

    public ActivityManagerProxy(IInterface base) {
        super(base);
    }

    @Override
    protected void installHooks() {
    }
}
