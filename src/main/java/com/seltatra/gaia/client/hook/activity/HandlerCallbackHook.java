/*
 * Wraps the main ActivityThread handler's current callback in a HandlerCallbackWrapper and
 * installs the wrapper on that handler. install and isEnvBad read the callback the same way. As a
 * result a second install is a no-op, and the environment counts as good exactly while the wrapper
 * is in place.
 */
package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.naked.victims.android.os.HandlerN;

/**
 * The hook class is aim to take over the messages of ActivityThread.H
 */
public class HandlerCallbackHook implements Hook {

    private static final String LOG_TAG = LogTags.getTag(HandlerCallbackHook.class);

    public HandlerCallbackHook() {
        super();
    }

    @Override
    public void install() {
        final Object activityThreadH = ClientEnvironment.getInstance().getMainThread();
        final Object mH = ActivityThreadN.G.mH.get(activityThreadH);
        final Handler.Callback callback = HandlerN.G.mCallback.get(mH);
        // Skipping when the wrapper is already present keeps one HandlerCallbackWrapper from being
        // nested inside another.
        if (callback instanceof HandlerCallbackWrapper) {
            Logger.warn(LOG_TAG, "hook abort due to already hooked");
            return;
        }

        // The previous callback, which may be null, is handed to the wrapper before the field is
        // replaced.
        final HandlerCallbackWrapper mH_mCallback = new HandlerCallbackWrapper(callback);
        HandlerN.G.mCallback.set(mH, mH_mCallback);
    }

    @Override
    public boolean isEnvBad() {
        // Unlike ActivityThreadHandlerHook, this class catches no reflection errors; they
        // propagate to whoever calls install or isEnvBad.
        final Object activityThreadH = ClientEnvironment.getInstance().getMainThread();
        final Object mH = ActivityThreadN.G.mH.get(activityThreadH);

        final Handler.Callback callback = HandlerN.G.mCallback.get(mH);
        if (callback instanceof HandlerCallbackWrapper) {
            return false;
        }
        return true;
    }
}
