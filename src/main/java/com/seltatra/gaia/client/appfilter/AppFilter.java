/*
 * Static lookup tables, filled once in the static initializer, classify Android package names and
 * provider authorities. Each query is an exact, case-sensitive membership test against one table,
 * except isSystemPackage, which also consults LogTags. getRequiredPackages inspects a PackageG's
 * declared activities to list packages it depends on. getTipKey maps the two Tencent game packages
 * to string keys.
 */
package com.seltatra.gaia.client.appfilter;

import com.seltatra.gaia.DuplicateChecker;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.server.pm.PackageG;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class AppFilter {
    private static final String tag = "b";

    /**
     * Capacity arguments are only initial sizes that the sets outgrow as needed, so socialPackages
     * holding more than 11 entries is fine.
     */
    private static final HashSet<String> huaweiPackages = new HashSet<String>(2);
    private static final HashSet<String> socialPackages = new HashSet<String>(11);
    private static final HashSet<String> parallelSpacePackages = new HashSet<String>(8);
    private static final HashSet<String> exemptProviders = new HashSet<String>(8);
    private static final HashSet<String> systemWebPackages = new HashSet<String>(8);
    private static final HashSet<String> contentProviderAuthorities = new HashSet<String>();
    private static final HashSet<String> tencentTipPackages = new HashSet<String>();
    /**
     * Keys match tencentTipPackages; a package added to that set but not here makes
     * isTencentTipPackage true while getTipKey returns null.
     */
    private static final HashMap<String, String> tipKeys = new HashMap<String, String>();

    static {
        huaweiPackages.add("com.huawei.hwid");
        huaweiPackages.add("com.huawei.appmarket");

        socialPackages.add("com.google.android.youtube");
        socialPackages.add("com.facebook.orca");
        socialPackages.add("com.facebook.lite");
        socialPackages.add("com.facebook.mlite");
        socialPackages.add("com.facebook.katana");
        socialPackages.add("com.twitter.android");
        socialPackages.add("com.instagram.android");
        socialPackages.add("com.whatsapp");
        socialPackages.add("com.tencent.mobileqq");
        socialPackages.add("com.tencent.mobileqqi");
        socialPackages.add("com.tencent.minihd.qq");
        socialPackages.add("com.tencent.qqlite");
        socialPackages.add("com.tencent.mm");
        socialPackages.add("com.immomo.momo");
        // The Huawei ID package is also in huaweiPackages, so isHuaweiPackage and isSocialPackage
        // both return true for it.
        socialPackages.add("com.huawei.hwid");

        parallelSpacePackages.add("com.lbe.parallel.intl");
        parallelSpacePackages.add("com.parallel.space.lite");
        parallelSpacePackages.add("com.lbe.parallel.intl.arm64");
        parallelSpacePackages.add("com.parallel.space.lite.arm64");

        systemWebPackages.add("com.android.providers.downloads");
        systemWebPackages.add("com.google.android.webview");
        systemWebPackages.add("com.android.webview");
        systemWebPackages.add("android");
        systemWebPackages.add("com.android.chrome");

        exemptProviders.add("com.facebook.appmanager");
        exemptProviders.add("com.huawei.android.launcher.LauncherProvider");

        contentProviderAuthorities.add("com.instagram.contentprovider.FamilyAppsUserValuesProvider");
        contentProviderAuthorities.add("com.huawei.android.launcher.settings");
        contentProviderAuthorities.add("com.facebook.appmanager.attribution");
        contentProviderAuthorities.add("com.facebook.appmanager.firstparty.settings");
        // The whole string, semicolon included, is one entry, so "com.android.badge" on its own is
        // not in the set.
        contentProviderAuthorities.add("com.huawei.android.launcher.settings;com.android.badge");
        contentProviderAuthorities.add("telephony");

        tencentTipPackages.add("com.tencent.tmgp.cf");
        tencentTipPackages.add("com.tencent.tmgp.speedmobile");

        tipKeys.put("com.tencent.tmgp.cf","tips_warn_tencent_cf");
        tipKeys.put("com.tencent.tmgp.speedmobile","tips_warn_tencent_speedmobile");
    }

    public static boolean isHuaweiPackage(String packageName) {
        return huaweiPackages.contains(packageName);
    }

    public static boolean isSocialPackage(String packageName) {
        return socialPackages.contains(packageName);
    }

    public static boolean isParallelSpacePackage(String packageName) {
        return parallelSpacePackages.contains(packageName);
    }

    public static boolean isSystemPackage(String packageName) {
        // True when either LogTags recognizes the name or it is one of the WebView,
        // download-provider, Chrome or "android" entries; for example, "com.android.chrome" passes
        // through the second test.
        return LogTags.isSystemPackage(packageName) || systemWebPackages.contains(packageName);
    }

    public static boolean isExemptProvider(String packageName) {
        return exemptProviders.contains(packageName);
    }

    public static boolean isContentProviderAuthority(String packageName) {
        return contentProviderAuthorities.contains(packageName);
    }

    /**
     * Packages that must be present alongside the given one; apps using the HMS sign-in
     * or pay agent activities need the Huawei ID package.
     */
    public static List<String> getRequiredPackages(PackageG p) {
        List<String> list = new LinkedList<String>();
        // A package flagged by DuplicateChecker gets an empty list, never null.
        if (DuplicateChecker.isDuplicate(p.packageName)) {
            return list;
        }

        // Either activity suffices, and "com.huawei.hwid" is added once even if both are declared;
        // an app with only HMSPayAgentActivity yields ["com.huawei.hwid"].
        if (p.hasActivityClassName("com.huawei.android.hms.agent.hwid.HMSSignInAgentActivity") || p.hasActivityClassName("com.huawei.android.hms.agent.pay.HMSPayAgentActivity")) {
            list.add("com.huawei.hwid");
        }
        return list;
    }

    public static boolean isTencentTipPackage(String packageName) {
        return tencentTipPackages.contains(packageName);
    }

    public static String getTipKey(String packageName){
        // Returns null for any package other than the two Tencent entries.
        return tipKeys.get(packageName);
    }
}
