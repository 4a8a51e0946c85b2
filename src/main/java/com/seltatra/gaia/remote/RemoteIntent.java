package com.seltatra.gaia.remote;

import android.content.ComponentName;
import android.content.Intent;

/**
 * A guest intent carried inside a stub intent. The supervisor writes it into the stub intent it
 * starts (writeTo); the guest process reads it back from the stub intent it receives.
 */
public class RemoteIntent {
    static final String KEY_UUID = "GaiaKey@_uuid_";
    private static final String KEY_INTENT = "GaiaKey@_intent_";
    private static final String KEY_COMPONENT = "GaiaKey@_component_";
    private static final String KEY_VUSER_ID = "GaiaKey@_vuser_id_";

    /** The uuid of the supervisor's activity record. */
    public String caller;
    public Intent targetIntent;
    public ComponentName component;
    public int userId;

    public RemoteIntent(String uuid, Intent targetIntent, ComponentName component, int vuserId) {
        this.caller = uuid;
        this.targetIntent = targetIntent;
        this.component = component;
        this.userId = vuserId;
    }

    /** Reads what writeTo put into the stub intent; the fields stay null for any other intent. */
    public RemoteIntent(Intent stubIntent) {
        if (stubIntent == null) {
            return;
        }
        caller = stubIntent.getStringExtra(KEY_UUID);
        targetIntent = stubIntent.getParcelableExtra(KEY_INTENT);
        component = stubIntent.getParcelableExtra(KEY_COMPONENT);
        userId = stubIntent.getIntExtra(KEY_VUSER_ID, 0);
    }

    public void writeTo(Intent stubIntent) {
        stubIntent.putExtra(KEY_UUID, caller);
        stubIntent.putExtra(KEY_INTENT, targetIntent);
        stubIntent.putExtra(KEY_COMPONENT, component);
        stubIntent.putExtra(KEY_VUSER_ID, userId);
    }
}
