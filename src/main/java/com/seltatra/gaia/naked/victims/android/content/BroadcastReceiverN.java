/*
 * Wraps BroadcastReceiver's pending-result accessors. The getter binds by name and the setter by
 * its exact PendingResult signature.
 */
package com.seltatra.gaia.naked.victims.android.content;

import android.content.BroadcastReceiver;

import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class BroadcastReceiverN {

    public static class Util {
        public static void setPendingResult(BroadcastReceiver receiver, BroadcastReceiver.PendingResult result) {
            // This requires C.setPendingResult to be bound; an unbound field makes the call fail.
            // An exception from the framework method reaches the caller as itself.
            C.setPendingResult.call(receiver, result);
        }
    }

    public static class C {
        public static Class<?> ORG_CLASS = NakedUtils.nake(C.class, "android.content.BroadcastReceiver");

        public static NakedMethod<BroadcastReceiver.PendingResult> getPendingResult;

        @NIMethodParams({BroadcastReceiver.PendingResult.class})
        public static NakedMethod<Void> setPendingResult;
    }
}
