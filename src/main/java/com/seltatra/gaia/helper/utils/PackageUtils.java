package com.seltatra.gaia.helper.utils;

import android.content.pm.ApplicationInfo;

import com.seltatra.gaia.DuplicateChecker;
import com.seltatra.gaia.LogTags;

/**
 * Which packages the user sees and clones.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    /** A package of the user's own: not the platform's, not the engine's, not Google services. */
    public static boolean isUserPackage(String packageName) {
        return packageName != null && !LogTags.isSystemPackage(packageName)
                && !LogTags.isSkippedPackage(packageName) && !DuplicateChecker.isDuplicate(packageName);
    }

    /** An enabled app of the user's own (a system app only once updated by the user). */
    public static boolean isVisibleApp(ApplicationInfo info) {
        return info != null && info.enabled && isUserPackage(info.packageName)
                && ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    /** Google services, whose files follow the process ABI between the host and the helper. */
    public static boolean isSpecial(String packageName) {
        return DuplicateChecker.isDuplicate(packageName);
    }
}
