/*
 * Binds getReceiverRestrictedContext by name alone, so a no-argument overload is chosen if several
 * exist.
 */
package com.seltatra.gaia.naked.victims.android.app;

import android.content.Context;

import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ContextImplN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.app.ContextImpl");

        public static NakedMethod<Context> getReceiverRestrictedContext;
    }
}
