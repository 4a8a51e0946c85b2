/*
 * Looks up the hidden IIntentSender Stub.Proxy class by reflection and lets callers test whether
 * an object is such a proxy.
 */
package com.seltatra.gaia.naked.victims.android.content;

import com.seltatra.gaia.naked.utils.NakedUtils;

public class IIntentSenderN {
    public static class C {

        public static class Stub {

            public static class Proxy {
                public static Class ORG_CLASS = NakedUtils.tryNake(Proxy.class,
                        "android.content.IIntentSender$Stub$Proxy");
            }
        }
    }

    public static class Util {
        public static boolean isInstanceOf(Object intentSender) {
            // Checking both the object and ORG_CLASS for null makes the test return false, not
            // throw, when the lookup found no class.
            return intentSender != null && C.Stub.Proxy.ORG_CLASS != null
                    && C.Stub.Proxy.ORG_CLASS.isInstance(intentSender);
        }
    }
}
