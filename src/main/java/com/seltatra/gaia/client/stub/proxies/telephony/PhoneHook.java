/*
 * Every ITelephony method named here is registered through host(), so device ids, call and network
 * state, cell info and dial requests reach the system as the host's.
 */
package com.seltatra.gaia.client.stub.proxies.telephony;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The phone service: device ids and phone state are asked for as the host.
 */
public class PhoneHook extends SystemServiceHook {

    public PhoneHook() {
        // The binder is registered as "phone" with ITelephony as its interface.
        super("phone", "com.android.internal.telephony.ITelephony");
        host("getDeviceIdWithFeature", "getImeiForSlot", "getMeidForSlot", "getLine1NumberForDisplay", "getCallState",
                "getCallStateForSubscription", "getDataNetworkTypeForSubscriber", "getNetworkTypeForSubscriber",
                "getVoiceNetworkTypeForSubscriber", "getCellLocation", "getAllCellInfo", "getServiceStateForSubscriber",
                "getVisualVoicemailPackageName", "isDataEnabled", "call", "dial");
    }
}
