package com.seltatra.gaia.client.hook.utils;

import com.seltatra.gaia.client.invocation.ClientEnvironment;

/**
 * Rewrites call arguments from the guest's identity to the host's before they reach a system
 * service, which checks the calling package against the calling uid.
 */
public class ArgUtils {

    /**
     * Replaces, in place, each argument equal to the guest package name with the host package
     * name. A null array is left alone.
     */
    public static void fixArgs(Object[] args) {
        if (args == null) {
            return;
        }
        String guestPackage = ClientEnvironment.get().getCurrentPackageName();
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String && args[i].equals(guestPackage)) {
                args[i] = ClientEnvironment.get().getHostPackageName();
            }
        }
    }
}
