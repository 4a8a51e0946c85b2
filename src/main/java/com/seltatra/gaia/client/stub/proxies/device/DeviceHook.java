package com.seltatra.gaia.client.stub.proxies.device;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The device-policy service: the policies the app reads are asked for as the host.
 */
public class DeviceHook extends SystemServiceHook {

    public DeviceHook() {
        super("device_policy", "android.app.admin.IDevicePolicyManager");
        host("getStorageEncryptionStatus", "getCameraDisabled", "getScreenCaptureDisabled", "getKeyguardDisabledFeatures",
                "getPasswordQuality", "isDeviceProvisioned");
    }
}
