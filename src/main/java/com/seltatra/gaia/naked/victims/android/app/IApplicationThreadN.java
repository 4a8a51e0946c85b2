/*
 * Only looks up the IApplicationThread class; the holder has no member fields to bind.
 */
package com.seltatra.gaia.naked.victims.android.app;

import com.seltatra.gaia.naked.utils.NakedUtils;

public class IApplicationThreadN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.app.IApplicationThread");
    }
}
