package com.seltatra.gaia.client.stub.proxies.trust;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The trust service: whether the device is locked or secure is asked for the host's user.
 */
public class TrustHook extends SystemServiceHook {

    public TrustHook() {
        super("trust", "android.app.trust.ITrustManager");
        add(Rules.user("isDeviceLocked", 0), Rules.user("isDeviceSecure", 0), Rules.user("isTrustUsuallyManaged", 0));
    }
}
