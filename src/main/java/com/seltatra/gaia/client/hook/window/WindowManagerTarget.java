package com.seltatra.gaia.client.hook.window;

/**
 * The target that WindowManagerHook stands for: the window manager service.
 */
public final class WindowManagerTarget {

    private WindowManagerTarget() {
    }
}
