package com.seltatra.gaia.client.stub.proxies.wifi;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The Wi-Fi service: the connection, scans and networks are asked for as the host.
 */
public class WifiManagerHook extends SystemServiceHook {

    public WifiManagerHook() {
        super("wifi", "android.net.wifi.IWifiManager");
        host("getConnectionInfo", "getScanResults", "startScan", "setWifiEnabled", "getConfiguredNetworks",
                "getPrivilegedConfiguredNetworks", "addOrUpdateNetwork", "removeNetwork", "enableNetwork", "disableNetwork",
                "acquireWifiLock", "acquireMulticastLock", "getWifiEnabledState", "getDhcpInfo");
    }
}
