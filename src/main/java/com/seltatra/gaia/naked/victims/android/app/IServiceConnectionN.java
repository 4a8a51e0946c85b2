/*
 * Delivers a service connection callback by calling connected on an android.app.IServiceConnection
 * interface. Two holders bind that method with different parameter lists, and Util picks O26 on
 * Oreo or later and _N25 below it. Stub binds asInterface, which turns an IBinder into the
 * IInterface that Util.connected expects.
 */
package com.seltatra.gaia.naked.victims.android.app;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class IServiceConnectionN {
    public static class Util {
        /**
         * Below Oreo the dead flag is dropped, since the _N25 signature takes only name and
         * service.
         */
        public static void connected(IInterface iiConnection, ComponentName name, IBinder service, boolean dead) {
            if (SdkCompat.isAtLeastOreo()) {
                O26.connected.call(iiConnection, name, service, dead);
            } else {
                _N25.connected.call(iiConnection, name, service);
            }
        }
    }

    public static class O26 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(O26.class, "android.app.IServiceConnection");

        @NIMethodParams({ComponentName.class, IBinder.class, boolean.class})
        public static NakedMethod<Void> connected;
    }

    /**
     * Binds the same framework interface as O26, but with the two-argument signature.
     */
    public static class _N25 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(_N25.class, "android.app.IServiceConnection");

        @NIMethodParams({ComponentName.class, IBinder.class})
        public static NakedMethod<Void> connected;
    }

    /** A connection binder from another process as the interface connected is called on. */
    public static class Stub {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(Stub.class, "android.app.IServiceConnection$Stub");

        @NIMethodParams({IBinder.class})
        public static NakedStaticMethod<IInterface> asInterface;
    }
}
