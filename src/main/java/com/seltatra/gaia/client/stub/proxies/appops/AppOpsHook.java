package com.seltatra.gaia.client.stub.proxies.appops;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The app-ops service, which the system checks every guest operation with: the op is checked and noted for the host's package and uid.
 */
public class AppOpsHook extends SystemServiceHook {

    public AppOpsHook() {
        super("appops", "com.android.internal.app.IAppOpsService");
        host("checkOperation", "noteOperation", "startOperation", "finishOperation", "checkPackage",
                "checkAudioOperation", "noteProxyOperation", "startWatchingMode");
    }
}
