package com.seltatra.gaia.server.interfaces;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

// The "package" service (PackageCenter): package queries inside a virtual user.
interface IPackageService {
    ApplicationInfo getApplicationInfo(String packageName, int flags, int vuserId);
    ActivityInfo getActivityInfo(in ComponentName component, int flags, int vuserId);
    ActivityInfo getReceiverInfo(in ComponentName component, int flags, int vuserId);
    List<ResolveInfo> queryIntentActivities(in Intent intent, String resolvedType, int flags, int vuserId);
    List<ProviderInfo> queryContentProviders(String processName, int vuid, int flags);
    // The clone's package as installed in the engine (its own version).
    PackageInfo getPackageInfo(String packageName, int flags, int vuserId);
}
