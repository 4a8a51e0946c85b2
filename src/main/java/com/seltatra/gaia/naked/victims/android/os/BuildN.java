/*
 * Names the platform class android.os.Build and its static String field SERIAL, reached through a
 * NakedStaticObject handle.
 */
package com.seltatra.gaia.naked.victims.android.os;

import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class BuildN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.os.Build");

        public static NakedStaticObject<String> SERIAL;
    }
}
