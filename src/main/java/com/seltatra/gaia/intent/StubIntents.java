/*
 * An intent counts as a stub only when it names a component whose class starts with either
 * stub-activity prefix from LogTags; a null intent or one without a component never does.
 */
package com.seltatra.gaia.intent;

import android.content.ComponentName;
import android.content.Intent;

import com.seltatra.gaia.LogTags;

/**
 * Recognises intents that already point at one of the engine's stub activities.
 */
public final class StubIntents {

    private StubIntents() {
    }

    public static boolean isStub(Intent intent) {
        ComponentName component = intent == null ? null : intent.getComponent();
        if (component == null) {
            return false;
        }
        String className = component.getClassName();
        return className.startsWith(LogTags.STUB_ACTIVITY_PREFIX)
                || className.startsWith(LogTags.STUB_ACTIVITY_ALT_PREFIX);
    }
}
