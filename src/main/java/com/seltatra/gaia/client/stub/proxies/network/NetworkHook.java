package com.seltatra.gaia.client.stub.proxies.network;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The network-policy service: the app's policy is asked for under the host's uid.
 */
public class NetworkHook extends SystemServiceHook {

    public NetworkHook() {
        super("netpolicy", "android.net.INetworkPolicyManager");
        host("getUidPolicy", "getRestrictBackgroundStatus", "isUidNetworkingBlocked", "isUidRestrictedOnMeteredNetworks");
    }
}
