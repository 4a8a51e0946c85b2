package com.seltatra.gaia.client.hook.base;

import com.seltatra.gaia.hook.MethodHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The method hooks of one kind of proxy, in the order added; handles built on one registry share
 * it.
 */
public class HookRegistry {

    private final List<MethodHandler> hooks = new ArrayList<>();

    public void addHook(MethodHook hook) {
        hooks.add(hook);
    }

    List<MethodHandler> getHooks() {
        return hooks;
    }
}
