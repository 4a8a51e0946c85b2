/*
 * Reads the callback list and activity token of a ClientTransaction through fields bound by P28.
 * Reflection returns the objects the transaction holds, so changes to the list reach the
 * transaction.
 */
package com.seltatra.gaia.naked.victims.android.app.servertransaction;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

import java.util.List;

public class ClientTransactionN {

    public static class Util {
        /**
         * Both getters dereference P28's fields directly, so they may only be used where those
         * fields were bound.
         */
        public static List<Object> getActivityCallbacks(Object transaction) {
            return P28.mActivityCallbacks.get(transaction);
        }

        public static IBinder getActivityTokenP28(Object transaction) {
            return P28.mActivityToken.get(transaction);
        }
    }

    /**
     * The transaction the system sends an app's activities from API 28.
     */
    public static class P28 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(P28.class, "android.app.servertransaction.ClientTransaction");

        public static NakedObject<List<Object>> mActivityCallbacks;
        public static NakedObject<IBinder> mActivityToken;
    }
}
