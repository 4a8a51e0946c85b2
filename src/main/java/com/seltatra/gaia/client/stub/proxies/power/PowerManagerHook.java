package com.seltatra.gaia.client.stub.proxies.power;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The power service: wake locks are taken and moved as the host.
 */
public class PowerManagerHook extends SystemServiceHook {

    public PowerManagerHook() {
        super("power", "android.os.IPowerManager");
        host("acquireWakeLock", "acquireWakeLockWithUid", "acquireWakeLockAsync", "updateWakeLockWorkSource", "reboot");
    }
}
