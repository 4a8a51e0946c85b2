package com.seltatra.gaia.client.stub.proxies.account;

import com.seltatra.gaia.client.account.proxy.AccountMethodHooks;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

import java.lang.reflect.Constructor;

/**
 * The account service: each call AccountMethodHooks has a handler for goes through it (most to the
 * engine's account service, which keeps the guests' accounts).
 */
public class AccountManagerHook extends SystemServiceHook {

    public AccountManagerHook() {
        super("account", "android.accounts.IAccountManager");
        for (Class<?> handler : AccountMethodHooks.class.getDeclaredClasses()) {
            if (MethodHook.class.isAssignableFrom(handler)) {
                try {
                    Constructor<?> constructor = handler.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    add((MethodHook) constructor.newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
