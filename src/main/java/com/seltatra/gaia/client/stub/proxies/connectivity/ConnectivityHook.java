package com.seltatra.gaia.client.stub.proxies.connectivity;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The connectivity service: network requests and queries name the host as the calling package.
 */
public class ConnectivityHook extends SystemServiceHook {

    public ConnectivityHook() {
        super("connectivity", "android.net.IConnectivityManager");
        host("requestNetwork", "pendingRequestForNetwork", "listenForNetwork", "pendingListenForNetwork",
                "getNetworkCapabilities", "getDefaultNetworkCapabilitiesForUser", "getActiveNetworkForUid", "getActiveNetworkInfoForUid");
    }
}
