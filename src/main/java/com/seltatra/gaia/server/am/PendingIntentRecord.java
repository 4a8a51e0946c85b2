package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A pending intent a guest created, and (Send) one request to send it.
 */
class PendingIntentRecord {
    private final Intent[] intents;
    private final String[] resolvedTypes;
    private final int flags;

    PendingIntentRecord(Intent[] intents, String[] resolvedTypes, int flags) {
        this.intents = intents;
        this.resolvedTypes = resolvedTypes;
        this.flags = flags;
    }

    Intent[] getIntents() {
        return intents;
    }

    String[] getResolvedTypes() {
        return resolvedTypes;
    }

    /**
     * The last intent is the one a send fills in.
     */
    Intent getBaseIntent() {
        return intents[intents.length - 1];
    }

    String getResolvedType() {
        return resolvedTypes == null ? null : resolvedTypes[resolvedTypes.length - 1];
    }

    int getFlags() {
        return flags;
    }

    static class Send {
        Intent intent;
        String resolvedType;
        IBinder token;
        String resultWho;
        int requestCode;
        int flagsMask;
        int flags;
        Bundle options;
    }
}
