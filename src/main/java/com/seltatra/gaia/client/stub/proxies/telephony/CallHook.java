package com.seltatra.gaia.client.stub.proxies.telephony;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The telephony registry: call and phone state listeners are registered as the host.
 */
public class CallHook extends SystemServiceHook {

    public CallHook() {
        super("telephony.registry", "com.android.internal.telephony.ITelephonyRegistry");
        host("listen", "listenForSubscriber", "listenWithEventList", "addOnSubscriptionsChangedListener",
                "addOnOpportunisticSubscriptionsChangedListener");
    }
}
