/*
 * Two holders bind the same class. G uses nake, so a missing class logs a warning. _N25 uses
 * tryNake and stays silent, with gDefault left null where the class or field is absent.
 */
package com.seltatra.gaia.naked.victims.android.app;

import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ActivityManagerNativeN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.app.ActivityManagerNative");

        public static NakedStaticMethod<IInterface> getDefault;
    }

    /**
     * Up to API 25 the IActivityManager (or a Singleton of it) sits in gDefault.
     */
    public static class _N25 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(_N25.class, "android.app.ActivityManagerNative");

        public static NakedStaticObject<Object> gDefault;
    }
}
