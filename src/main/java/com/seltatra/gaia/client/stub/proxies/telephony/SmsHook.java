/*
 * Every ISms method named here is registered through host(), so sending, reading and storing
 * messages on the SIM reach the system as the host's calls.
 */
package com.seltatra.gaia.client.stub.proxies.telephony;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The SMS service: messages are sent and read as the host.
 */
public class SmsHook extends SystemServiceHook {

    public SmsHook() {
        // The binder is registered as "isms" with ISms as its interface.
        super("isms", "com.android.internal.telephony.ISms");
        host("sendTextForSubscriber", "sendDataForSubscriber", "sendMultipartTextForSubscriber", "getAllMessagesFromIccEfForSubscriber",
                "updateMessageOnIccEfForSubscriber", "copyMessageToIccEfForSubscriber", "sendStoredText", "sendStoredMultipartText",
                "createAppSpecificSmsToken", "getSmsCapacityOnIccForSubscriber");
    }
}
