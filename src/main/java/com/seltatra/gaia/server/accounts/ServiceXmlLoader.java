package com.seltatra.gaia.server.accounts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

/**
 * Loads a guest service's meta-data XML from the guest's apk.
 */
public class ServiceXmlLoader {

    /**
     * The XML the service's meta-data names, or null when it names none or it can't be loaded.
     */
    public XmlResourceParser loadXml(Context context, ServiceInfo info, String metaName, String apkPath) {
        int id = info.metaData == null ? 0 : info.metaData.getInt(metaName);
        Resources res = id == 0 ? null : loadResources(context, info.packageName, apkPath);
        try {
            return res == null ? null : res.getXml(id);
        } catch (Resources.NotFoundException e) {
            return null; // the resource is not an XML file
        }
    }

    public Resources loadResources(Context context, String packageName, String apkPath) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.sourceDir = apkPath;
        info.publicSourceDir = apkPath;
        try {
            return context.getPackageManager().getResourcesForApplication(info);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
