/*
 * Tests whether an object is a LaunchActivityItem and exposes its mIntent and mInfo fields. All
 * are bound through P28 with tryNake, so nothing is logged when the class is missing.
 */
package com.seltatra.gaia.naked.victims.android.app.servertransaction;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class LaunchActivityItemN {

    public static class Util {
        /**
         * False for null and wherever the class is absent.
         */
        public static boolean isInstanceOf(Object item) {
            // ORG_CLASS is checked first because calling isInstance on a null class would throw.
            return item != null && P28.ORG_CLASS != null && P28.ORG_CLASS.isInstance(item);
        }
    }

    public static class P28 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(P28.class, "android.app.servertransaction.LaunchActivityItem");

        public static NakedObject<Intent> mIntent;
        public static NakedObject<ActivityInfo> mInfo;
    }
}
