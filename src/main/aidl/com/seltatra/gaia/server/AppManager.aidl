package com.seltatra.gaia.server;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.server.callback.IAppObserver;

// The "app" service (GaiaAppManagerService).
interface AppManager {
    void reinstallAll();
    AppProceedInfo installPackage(String sourceApkPath, int flags);
    boolean uninstallPackage(String pkgName);
    boolean isAppLaunchable(String pkgName);
    int getAppCount();
    List<GuestAppInfo> getGuestApps(int vuid);
    GuestAppInfo getGuestAppInfo(String pkgName, int vuid);
    boolean isAppInstalled(String pkgName);
    int[] getAppUids(String pkgName);
    void registerCallback(IAppObserver callback);
    void unregisterCallback(IAppObserver callback);
    GInstallProgress getInstallProgress(String pkgName);
    int reportInstallProgress(in GInstallProgress progress);
}
