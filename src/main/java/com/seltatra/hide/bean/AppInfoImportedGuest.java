package com.seltatra.hide.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatra.gaia.remote.GuestAppInfo;

/**
 * A clone installed in the engine, shown under its label and icon as user 0 sees it.
 */
public class AppInfoImportedGuest extends ClonedAppItem {
    public boolean launched;

    public AppInfoImportedGuest(Context context, GuestAppInfo info) {
        packageName = info.packageName;
        ApplicationInfo appInfo = info.getApplicationInfo(0);
        PackageManager pm = context.getPackageManager();
        name = appInfo.loadLabel(pm).toString();
        icon = appInfo.loadIcon(pm);
    }
}
