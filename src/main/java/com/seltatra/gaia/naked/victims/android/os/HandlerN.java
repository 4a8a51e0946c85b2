/*
 * Names android.os.Handler and its instance field mCallback: the Handler.Callback a Handler
 * consults before its own handleMessage when dispatching a message.
 */
package com.seltatra.gaia.naked.victims.android.os;

import android.os.Handler;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class HandlerN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.os.Handler");

        public static NakedObject<Handler.Callback> mCallback;
    }
}
