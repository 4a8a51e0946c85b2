/*
 * Names android.util.Singleton and its instance field mInstance: the object a Singleton creates on
 * its first get and returns from then on.
 */
package com.seltatra.gaia.naked.victims.android.util;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class SingletonN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.util.Singleton");

        public static NakedObject<Object> mInstance;
    }
}
