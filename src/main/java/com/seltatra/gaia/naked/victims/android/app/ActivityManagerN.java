/*
 * Binds ActivityManager's static IActivityManagerSingleton where both exist; tryNake leaves the
 * field null without a warning elsewhere.
 */
package com.seltatra.gaia.naked.victims.android.app;

import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ActivityManagerN {

    /**
     * From API 26 the process's IActivityManager sits in this Singleton.
     */
    public static class O26 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(O26.class, "android.app.ActivityManager");

        public static NakedStaticObject<Object> IActivityManagerSingleton;
    }
}
