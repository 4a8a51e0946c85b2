package com.seltatra.gaia.client.stub.proxies.telecom;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The telecom service: calls and phone accounts are asked for as the host.
 */
public class TelecomHook extends SystemServiceHook {

    public TelecomHook() {
        super("telecom", "com.android.internal.telecom.ITelecomService");
        host("getDefaultOutgoingPhoneAccount", "getCallCapablePhoneAccounts", "getLine1Number", "isInCall", "isRinging",
                "getCallStateUsingPackage", "placeCall", "endCall", "acceptRingingCall", "silenceRinger", "isVoiceMailNumber");
    }
}
