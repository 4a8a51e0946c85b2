package com.seltatra.gaia.server.am;

import android.os.Process;

import com.seltatra.gaia.server.pm.PackageCenter;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageSettingG;

/**
 * Hands out the uid a guest package runs with: a package keeps the one it has, a new one gets
 * the next free uid above every installed package's.
 */
public class AmHelper {

    private int lastUid;

    public synchronized void init() {
        lastUid = Process.FIRST_APPLICATION_UID - 1;
    }

    public synchronized int assignUid(PackageG pkg) {
        PackageSettingG setting = pkg.mPackageSettingG;
        if (setting != null && setting.appId >= Process.FIRST_APPLICATION_UID) {
            return setting.appId;
        }
        for (PackageSettingG ps : PackageCenter.get().getAllSettings()) {
            lastUid = Math.max(lastUid, ps.appId);
        }
        return ++lastUid;
    }
}
