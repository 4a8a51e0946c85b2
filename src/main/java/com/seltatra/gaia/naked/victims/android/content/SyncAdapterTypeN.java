/*
 * Builds a SyncAdapterType through whichever of two hidden constructors the platform has. N24 and
 * _N23 bind the same class, each asking for its own exact parameter list. getDeclaredConstructor
 * throws for the missing one, so that holder's ctor is logged and left null. Util.ctor prefers the
 * eight-argument form.
 */
package com.seltatra.gaia.naked.victims.android.content;

import android.content.SyncAdapterType;

import com.seltatra.gaia.naked.entity.NakedConstructor;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class SyncAdapterTypeN {

    public static class Util {
        /**
         * The package name is kept from API 24; older platforms have no place for it.
         */
        public static SyncAdapterType ctor(String authority, String accountType, boolean userVisible,
                                           boolean supportsUploading, boolean isAlwaysSyncable,
                                           boolean allowParallelSyncs, String settingsActivity,
                                           String packageName) {
            // The booleans are boxed into the varargs array, and reflection unboxes them to match
            // the primitive boolean parameters.
            if (N24.ctor != null) {
                return N24.ctor.newInstance(authority, accountType, userVisible, supportsUploading,
                        isAlwaysSyncable, allowParallelSyncs, settingsActivity, packageName);
            }
            // The same first seven arguments are passed in the same order, and packageName is
            // dropped.
            return _N23.ctor.newInstance(authority, accountType, userVisible, supportsUploading,
                    isAlwaysSyncable, allowParallelSyncs, settingsActivity);
        }
    }

    public static class N24 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(N24.class, "android.content.SyncAdapterType");

        @NIMethodParams({String.class, String.class, boolean.class, boolean.class, boolean.class,
                boolean.class, String.class, String.class})
        public static NakedConstructor<SyncAdapterType> ctor;
    }

    public static class _N23 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(_N23.class, "android.content.SyncAdapterType");

        @NIMethodParams({String.class, String.class, boolean.class, boolean.class, boolean.class,
                boolean.class, String.class})
        public static NakedConstructor<SyncAdapterType> ctor;
    }
}
