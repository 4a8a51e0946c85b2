/*
 * Puts a LaunchMessageCallback in front of the main ActivityThread handler and keeps that
 * handler's previous callback as its delegate. install reads the current callback, wraps it,
 * writes the wrapper into the handler's mCallback field, and then calls nextSequence so the
 * wrapper becomes the instance that handles messages. isEnvBad reports whether the field still
 * holds a LaunchMessageCallback.
 */
package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.naked.victims.android.os.HandlerN;

public class ActivityThreadHandlerHook implements Hook {
    private static final String LOG_TAG = LogTags.getTag(ActivityThreadHandlerHook.class);

    // ////////////////////////
    // Singleton section
    private static final ActivityThreadHandlerHook INSTANCE = new ActivityThreadHandlerHook();

    public static ActivityThreadHandlerHook getInstance() {
        return INSTANCE;
    }

    // end of Singleton
    // ////////////////////////

    public ActivityThreadHandlerHook() {
        super();
    }

    @Override
    public void install() {
        LaunchMessageCallback mCallback = new LaunchMessageCallback(getHandlerCallback());
        HandlerN.G.mCallback.set(ActivityThreadN.G.mH.get(ClientEnvironment.getInstance().getMainThread()), mCallback);
        // The sequence is claimed after the field is set. From then on an earlier
        // LaunchMessageCallback, now the delegate, stops handling messages and only forwards them.
        mCallback.nextSequence();
    }

    @Override
    public boolean isEnvBad() {
        Handler.Callback cb = getHandlerCallback();
        // Any LaunchMessageCallback counts as good, even one whose sequence is stale. A null
        // callback counts as bad.
        boolean isEnvBad = !(cb instanceof LaunchMessageCallback);
        Logger.info(LOG_TAG, "isEnvBad: %s(%s)", isEnvBad, cb == null ? "(null)" : cb.getClass().getCanonicalName());
        return isEnvBad;
    }

    /**
     * Returns null instead of throwing when the reflective read fails, so callers log the failure
     * and continue.
     */
    private static Handler getActivityThreadHandler() {
        try {
            return ActivityThreadN.G.mH.get(ClientEnvironment.getInstance().getMainThread());
        } catch (final Throwable e) {
            Logger.exception(LOG_TAG, e);
            return null;
        }
    }

    /**
     * Null means either that no callback is set or that the lookup failed. In both cases isEnvBad
     * reports true and install wraps null.
     */
    private static Handler.Callback getHandlerCallback() {
        try {
            return HandlerN.G.mCallback.get(getActivityThreadHandler());
        } catch (final Throwable e) {
            Logger.exception(LOG_TAG, e);
            return null;
        }
    }
}
