package com.seltatra.gaia.os;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils;

import java.io.File;

/**
 * Where the engine keeps its files. Everything lives under root(), the "gaia" directory of this
 * package's data directory; the other package of the pair (host or 64-bit helper) has the same
 * layout under mirrorRoot().
 * <pre>
 * root/packages.ini            installed package settings
 * root/users/PKG.state         a package's per-user state
 * root/accounts/USER.accounts  a virtual user's guest accounts
 * root/jobs                    the guest jobs, by host job id
 * root/app/PKG/                base.apk, split apks, lib/, package.name
 * root/oat-cache/PKG.dex       dex entries pulled out of a pre-optimized apk
 * root/data/user/USER/PKG      a guest's data directory
 * </pre>
 */
public final class AppPathProvider {

    private AppPathProvider() {
    }

    private static File dataDir() {
        return new File(ClientEnvironment.get().getContext().getApplicationInfo().dataDir);
    }

    /** The engine root of another package of this uid: beside this package's data directory. */
    private static File rootOf(String packageName) {
        return new File(new File(dataDir().getParentFile(), packageName), "gaia");
    }

    public static File root() {
        return new File(dataDir(), "gaia");
    }

    public static File helperRoot() {
        return LogTags.helperMode ? root() : rootOf(LogTags.HELPER_PACKAGE);
    }

    /** The other package's root: the helper's in the host, the host's in the helper. */
    public static File mirrorRoot() {
        return rootOf(LogTags.helperMode ? LogTags.HOST_PACKAGE : LogTags.HELPER_PACKAGE);
    }

    public static File settingsPath() {
        return new File(root(), "packages.ini");
    }

    public static File userStatePath(String packageName) {
        return new File(usersDir(), packageName + ".state");
    }

    public static File accountsPath(int userId) {
        return new File(root(), "accounts/" + userId + ".accounts");
    }

    public static File jobsPath() {
        return new File(root(), "jobs");
    }

    private static File usersDir() {
        return new File(root(), "users");
    }

    /** With the settings gone, the per-package user states go too. */
    public static void resetSettings() {
        FileUtils.delete(usersDir());
    }

    public static GFile appDir(String packageName) {
        return new GFile(new File(root(), "app"), packageName);
    }

    public static GFile baseApk(String packageName) {
        return new GFile(appDir(packageName), "base.apk");
    }

    public static GFile splitApk(String packageName, String fileName) {
        return new GFile(appDir(packageName), fileName);
    }

    public static GFile oatCache(String packageName) {
        return new GFile(new File(root(), "oat-cache"), packageName + ".dex");
    }

    /** Holds the package's display name. */
    public static File getPackageFile(String packageName) {
        return new File(appDir(packageName), "package.name");
    }

    private static File guestDataDir(int userId, String packageName) {
        return new File(root(), "data/user/" + userId + "/" + packageName);
    }

    /** The guests' shared external storage. */
    public static File getSdcardDir() {
        return new File(Environment.getExternalStorageDirectory(), "gaia");
    }

    /** Points a guest's data directories into the sandbox of the given virtual user. */
    public static void fixApplicationInfo(ApplicationInfo info, int userId) {
        info.dataDir = guestDataDir(userId, info.packageName).getAbsolutePath();
        if (SdkCompat.isAndroidN()) {
            info.credentialProtectedDataDir = info.dataDir;
            info.deviceProtectedDataDir = info.dataDir;
        }
    }

    /** Storage is granted: the shared external storage can be made now. */
    public static void onPermissionsGranted() {
        getSdcardDir().mkdirs();
    }
}
