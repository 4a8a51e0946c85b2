package com.seltatra.gaia.client.stub.proxies.vibrator;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The vibrator manager service: vibrations are made as the host (package and uid).
 */
public class VibratorHook extends SystemServiceHook {

    public VibratorHook() {
        super("vibrator_manager", "android.os.IVibratorManagerService");
        host("vibrate", "cancelVibrate", "performHapticFeedback");
    }
}
