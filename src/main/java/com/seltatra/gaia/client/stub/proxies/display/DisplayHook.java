package com.seltatra.gaia.client.stub.proxies.display;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The display service: a virtual display is created as the host.
 */
public class DisplayHook extends SystemServiceHook {

    public DisplayHook() {
        super("display", "android.hardware.display.IDisplayManager");
        host("createVirtualDisplay");
    }
}
