package com.seltatra.gaia.client.stub.proxies.keyguard;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The lock-settings service behind KeyguardManager: the lock the app asks about is the host user's.
 */
public class KeyguardHook extends SystemServiceHook {

    public KeyguardHook() {
        super("lock_settings", "com.android.internal.widget.ILockSettings");
        add(Rules.user("getCredentialType", 0), Rules.user("getBoolean", -1), Rules.user("getLong", -1),
                Rules.user("getString", -1));
    }
}
