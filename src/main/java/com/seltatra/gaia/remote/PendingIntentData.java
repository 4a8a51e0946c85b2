package com.seltatra.gaia.remote;

import android.content.Intent;

/**
 * The guest intent behind a rewritten PendingIntent, read from the intent the system delivers to
 * the pending receiver/service proxies.
 */
public class PendingIntentData {
    public static final String KEY_TARGET_INTENT = "GaiaKey@_target_intent_";
    public static final String KEY_VUSER_ID = "GaiaKey@_vuser_id_";
    public static final String KEY_FOREGROUND = "GaiaKey@_foreground_";

    public Intent targetIntent;
    public int vuserId;
    public boolean foreground;

    public PendingIntentData(Intent intent) {
        targetIntent = intent.getParcelableExtra(KEY_TARGET_INTENT);
        vuserId = intent.getIntExtra(KEY_VUSER_ID, 0);
        foreground = intent.getBooleanExtra(KEY_FOREGROUND, false);
    }
}
