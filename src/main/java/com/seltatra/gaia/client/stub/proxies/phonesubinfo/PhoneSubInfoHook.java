package com.seltatra.gaia.client.stub.proxies.phonesubinfo;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The phone sub-info service (device and subscriber ids) as the guest's services ask it: as the host.
 */
public class PhoneSubInfoHook extends SystemServiceHook {

    public PhoneSubInfoHook() {
        super("iphonesubinfo", "com.android.internal.telephony.IPhoneSubInfo");
        host("getDeviceId", "getDeviceIdWithFeature", "getDeviceIdForPhone", "getImeiForSubscriber", "getSubscriberId",
                "getSubscriberIdForSubscriber", "getIccSerialNumber", "getIccSerialNumberForSubscriber", "getLine1Number",
                "getLine1NumberForSubscriber");
    }
}
