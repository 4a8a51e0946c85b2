/*
 * Creates and reads android.app.ActivityOptions objects through reflective handles held as static
 * fields of J16, with Util as the entry point. Each Util method touches the handles only on Jelly
 * Bean or later and with a non-null argument; otherwise it returns null, false or -1.
 */
package com.seltatra.gaia.naked.victims.android.app;

import android.os.Bundle;

import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.naked.entity.NakedConstructor;
import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ActivityOptionsN {

    public static class Util {

        /**
         * The result is typed Object because the framework class is reached only by reflection;
         * pass it to the two getters below.
         */
        public static Object getActivityOptions(Bundle bundle) {
            if (SdkCompat.isAtLeastJellyBean() && bundle != null) {
                return J16.ctor.newInstance(bundle);
            } else {
                return null;
            }
        }

        public static boolean getLaunchTaskBehind(Object activityOptions) {
            if (SdkCompat.isAtLeastJellyBean() && activityOptions != null) {
                return J16.getLaunchTaskBehind.call(activityOptions);
            } else {
                return false;
            }
        }

        public static int getLaunchTaskId(Object activityOptions) {
            if (SdkCompat.isAtLeastJellyBean() && activityOptions != null) {
                return J16.getLaunchTaskId.call(activityOptions);
            } else {
                // When the platform or null check fails, -1 comes back, so callers must treat it
                // as no task id.
                return -1;
            }
        }
    }

    public static class J16 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(J16.class, "android.app.ActivityOptions");

        @NIMethodParams({Bundle.class})
        public static NakedConstructor<Object> ctor;

        public static NakedMethod<Boolean> getLaunchTaskBehind;
        public static NakedMethod<Integer> getLaunchTaskId;
    }
}
