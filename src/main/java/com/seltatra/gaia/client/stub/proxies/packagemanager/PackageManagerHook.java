package com.seltatra.gaia.client.stub.proxies.packagemanager;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The package service: the checks the platform makes on the caller's package and uid are made for the host.
 */
public class PackageManagerHook extends SystemServiceHook {

    public PackageManagerHook() {
        super("package", "android.content.pm.IPackageManager");
        add(Rules.user("checkPermission", -1));
        host("checkUidPermission", "getInstallerPackageName", "getInstallSourceInfo", "getPackagesForUid",
                "getNameForUid", "setApplicationEnabledSetting", "setComponentEnabledSetting");
    }
}
