package com.seltatra.gaia.os;

import android.os.Binder;

import com.seltatra.gaia.client.invocation.ClientEnvironment;

/**
 * Virtual users and uids, laid out as the platform's: a vuid is vuserId * PER_USER_RANGE + the
 * app id.
 */
public final class GaiaUserHandle {

    public static final int VUSER_ALL = -1;

    private static final int PER_USER_RANGE = 100000;

    private GaiaUserHandle() {
    }

    public static int getVuid(int vuserId, int appUid) {
        return vuserId * PER_USER_RANGE + getVappId(appUid);
    }

    public static int getVuserId(int vuid) {
        return vuid / PER_USER_RANGE;
    }

    public static int getVappId(int uid) {
        return uid % PER_USER_RANGE;
    }

    public static int myVuserId() {
        return ClientEnvironment.get().getVuserId();
    }

    public static int getCallingVuserId() {
        return getVuserId(Binder.getCallingUid());
    }
}
