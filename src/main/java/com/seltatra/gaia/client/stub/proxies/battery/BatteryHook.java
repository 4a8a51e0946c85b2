package com.seltatra.gaia.client.stub.proxies.battery;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The battery statistics service: the app's own usage is asked for under the host's uid.
 */
public class BatteryHook extends SystemServiceHook {

    public BatteryHook() {
        super("batterystats", "com.android.internal.app.IBatteryStats");
        host("takeUidSnapshot", "takeUidSnapshots");
    }
}
