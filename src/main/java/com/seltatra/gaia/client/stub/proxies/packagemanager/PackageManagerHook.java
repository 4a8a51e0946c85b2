package com.seltatra.gaia.client.stub.proxies.packagemanager;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;

/**
 * The package service: the checks the platform makes on the caller's package and uid are made for the host;
 * the clones' packages are the engine's (Rules.clonePackage). ActivityThread's package manager is this one.
 */
public class PackageManagerHook extends SystemServiceHook {
    private HookHandle<IInterface> handle;

    public PackageManagerHook() {
        super("package", "android.content.pm.IPackageManager");
        add(Rules.user("checkPermission", -1));
        host("checkUidPermission", "getInstallerPackageName", "getInstallSourceInfo", "getPackagesForUid",
                "getNameForUid", "setApplicationEnabledSetting", "setComponentEnabledSetting");
        add(Rules.clonePackage("getPackageInfo"), Rules.clonePackage("getApplicationInfo"));
    }

    @Override
    protected HookHandle<IInterface> createHookHandle(IInterface base) {
        handle = super.createHookHandle(base);
        return handle;
    }

    @Override
    public void hook() {
        super.hook();
        ActivityThreadN.G.sPackageManager.set(handle.getProxy());
    }
}
