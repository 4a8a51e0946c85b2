package com.seltatra.gaia.remote;

import android.content.Intent;

/**
 * The record uuid a stub intent carries (written by RemoteIntent.writeTo), read without
 * unparcelling the guest intent.
 */
public class RemoteIntentInfo {
    public final String uuid;

    public RemoteIntentInfo(Intent stubIntent) {
        uuid = stubIntent.getStringExtra(RemoteIntent.KEY_UUID);
    }
}
