/*
 * Keeps the in-memory registry of packages installed in the container and keeps it in step with
 * the saved settings file, the per-package user state files and the real system package manager.
 * load() reads the saved settings once, checks each entry against the system, drops entries that
 * can no longer be used, and loads the rest into PackageCenter and AmController. Later install,
 * uninstall and refresh calls go through the same steps: fixPackageSetting, then updating the map
 * and the files, then writeSettingsIfDirty. Every public entry point takes this registry's lock
 * before PackageCenter's lock, and releases them in the reverse order.
 */
package com.seltatra.gaia.server.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.PackageFlags;
import com.seltatra.gaia.DuplicateChecker;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.server.GaiaAppManagerService;
import com.seltatra.gaia.helper.compat.NativeLibraryHelperCompat;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.utils.ArrayUtils;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.PackageUtils;
import com.seltatra.gaia.helper.utils.PathUtils;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.server.am.AmController;
import com.seltatra.gaia.server.am.BroadcastDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PackageRegistry {

    private static final String LOG_TAG = LogTags.tagOf(PackageRegistry.class);

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PackageRegistry INSTANCE = new PackageRegistry();

    public static PackageRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Guards packages, packageSettings, settingsDirty and mirrorInstalled; write-locked wherever
     * the map or the settings set changes.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * PackageCenter's lock; callers always take it after this registry's own lock, which keeps one
     * fixed lock order between the two.
     */
    private ReentrantReadWriteLock getExternalLock() {
        return PackageCenter.getInstance().getLock();
    }

    /**
     * The full set that settingsFile saves; readPackageSettings replaces the whole set, and
     * add/remove mark it dirty.
     */
    private Set<PackageSettingG> packageSettings = new HashSet<>();
    /**
     * Maps a package name to its loaded package; only entries that passed every check in
     * loadPackageSettings or came through installPackage are here.
     */
    private final Map<String, PackageG> packages = new HashMap<>();

    private final PackageSettingsFile settingsFile = new PackageSettingsFile();
    /**
     * Set when packageSettings or any path in a setting changes; writeSettingsIfDirty clears it
     * after saving, so each batch of changes is written once.
     */
    private boolean settingsDirty = false;

    /**
     * The helper state last seen by syncMirrorState; needsAbiFix and loadPackageSettings also read
     * it.
     */
    private boolean mirrorInstalled = false;

    private boolean initialized = false;

    private PackageRegistry() {

    }

    private PackageUserStateFile getUserStateFile(String packageName) {
        return new PackageUserStateFile(packageName);
    }

    /**
     * Add, update and remove events all lead to the same refresh: it looks the package up again in
     * the system and decides from that result.
     */
    public void onPackageAdded(String packageName) {
        refreshPackage(packageName);
    }

    public void onPackageUpdated(String packageName) {
        refreshPackage(packageName);
    }

    public void onPackageRemoved(String packageName) {
        refreshPackage(packageName);
    }

    /**
     * check update for all packages
     */
    public void refreshAllPackages() {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Null makes syncMirrorStateFor always check the helper state before every package is
            // checked.
            syncMirrorStateFor(null);
            // Iterates over a copy because checkPackageUpdate may uninstall, which removes from
            // packages.
            for (PackageG pkg : new ArrayList<>(packages.values())) {
                checkPackageUpdate(pkg);
            }
        } finally {
            lock.unlock();
        }
    }

    private void refreshPackage(String packageName) {
        final Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // The helper state is checked again only when the event is for the helper package
            // itself.
            syncMirrorStateFor(packageName);

            PackageG pkg = packages.get(packageName);
            if (pkg == null) {
                return;
            }
            checkPackageUpdate(pkg);
        } finally {
            lock.unlock();
        }
    }

    private void checkPackageUpdate(PackageG pkg) {
        PackageSettingG ps = pkg.mPackageSettingG;

        fixPackageSetting(ps);

        // A package that depends on the system copy and whose system copy is gone can't run, so it
        // is uninstalled here.
        if (ps.dependSystem && ps.pkgInfoInSystem == null) {
            //package is deleted
            Logger.warn(LOG_TAG, "installed package(%s) need to remove because dependSystem", pkg.packageName);
            uninstallPackage(pkg.packageName);
            return;
        }

        // A negative result means the system has a newer version, so the package is installed
        // again from the system APK path.
        if (pkg.compareVersion(ps.pkgInfoInSystem) < 0L) {
            //need update
            String apkPath = PackageFlags.getApkPath(ps.pkgInfoInSystem.applicationInfo);
            int flags = PackageFlags.defaultInstallFlags(ps.packageName);
            Logger.warn(LOG_TAG, "installed package(%s) need update with apkPath: %s", pkg.packageName, apkPath);
            // The install runs on its own thread, outside the write lock this thread holds during
            // the refresh.
            new Thread() {
                @Override
                public void run() {
                    GaiaAppManagerService.getInstance().installPackage(apkPath, flags);
                }
            }.start();
        }
    }

    private void syncMirrorStateFor(String packageName) {
        // Only a full refresh (null) or an event for this one helper package name can change the
        // helper state.
        if (packageName == null || packageName.equals("com.app.hider.master.vault.dialer.helper64")) {
            syncMirrorState();
        }
    }

    /**
     * Does nothing unless the helper state changed. When the helper goes away, each package
     * installed in the mirror is uninstalled through the app manager service.
     */
    private void syncMirrorState() {
        boolean mirrorInstalled = ClientEnvironment.getInstance().isHelperInstalled();
        // Returns early when nothing changed, so repeated refreshes don't uninstall the same
        // packages again.
        if (this.mirrorInstalled == mirrorInstalled) {
            return;
        }
        this.mirrorInstalled = mirrorInstalled;

        if (!this.mirrorInstalled) {
            //helper is uninstalled
            for (PackageG pkg : new ArrayList<>(packages.values())) {
                if (pkg.mPackageSettingG.isInstalledInMirror()) {
                    GaiaAppManagerService.getInstance().uninstallPackage(pkg.packageName);
                }
            }
        }
    }

    /**
     * The synchronized guard and the initialized flag make the loading run at most once; a second
     * call returns at once.
     */
    public synchronized void load() {
        if (initialized) {
            return;
        }
        // Both write locks are taken, because loading changes this map and also loads packages
        // into PackageCenter.
        final Lock lock = getLock().writeLock();
        lock.lock();
        final Lock extLock = getExternalLock().writeLock();
        extLock.lock();
        try {
            loadPackageSettings();
            initialized = true;
        } finally {
            extLock.unlock();
            lock.unlock();
        }
    }

    private void loadPackageSettings() {
        // Runs first so that mirrorInstalled is current before the helper check further down.
        syncMirrorState();

        Set<PackageSettingG> packageSettings = readPackageSettings();
        packages.clear();

        // Works on a copy, because deletePackageData removes entries from packageSettings during
        // the loop.
        Set<PackageSettingG> settingsCopy = new HashSet<>(packageSettings);
        Logger.debug(LOG_TAG, "load settings: %s", settingsCopy);
        for (PackageSettingG ps : settingsCopy) {

            fixPackageSetting(ps);

            if (ps.dependSystem && ps.pkgInfoInSystem == null) {
                //package is deleted
                Logger.warn(LOG_TAG, "delete pkg(%s) because depend system but no longer in system", ps.packageName);
                // pkg is null here, so only the files, the user state and the setting are removed;
                // there is no map entry or cache yet.
                deletePackageData(ps, null);
                continue;
            }

            PackageG pkg = PackageParserG.loadPackage(ps);
            if (pkg == null) {
                Logger.warn(LOG_TAG, "delete pkg(%s) because loadPackage failed", ps.packageName);
                deletePackageData(ps, pkg);
                continue;
            }

            // A duplicate package is thrown away completely, files and setting included, and is
            // not just skipped.
            if (DuplicateChecker.isDuplicate(ps.packageName)) {
                Logger.warn(LOG_TAG, "GmsSupport skip package: %s", ps.packageName);
                deletePackageData(ps, pkg);
                continue;
            }

            if (!mirrorInstalled && ps.isInstalledInMirror()) {
                Logger.warn(LOG_TAG, "delete pkg(%s) because installed in helper but helper uninstalled", ps.packageName);
                deletePackageData(ps, pkg);
                continue;
            }

            // Taken from the parsed package on each load, so the saved flag stays in step with the
            // current APK.
            ps.launchable = pkg.isLaunchable();

            attachPackage(ps, pkg);

            loadPackageToGaiaLocked(pkg);
        }

        // Saves once, after the loop, to cover every removal and path fix made during it.
        writeSettingsIfDirty();
    }

    private void attachPackage(PackageSettingG ps, PackageG pkg) {
        // Only after the user states have loaded is the setting attached to the package and the
        // package put in the map.
        boolean loaded = loadUserStates(ps);
        if (!loaded) {
            //loadPackageSetting failed
            Logger.warn(LOG_TAG, "delete pkg(%s) because loadPackageSetting failed", ps.packageName);
            deletePackageData(ps, pkg);
            return;
        } else {
            pkg.mPackageSettingG = ps;
            PackageParserG.applyPackageSetting(pkg);

            Logger.debug(LOG_TAG, "readPackageWLocked appInfo: %s, dependSystem: %s",
                    pkg.applicationInfo, pkg.mPackageSettingG.dependSystem);
            packages.put(ps.packageName, pkg);
        }
    }

    private boolean loadUserStates(PackageSettingG ps) {
        boolean updated = false;
        // Settings files of version 6 or later keep the user states in separate per-package files;
        // for older files the map that the settings record already holds is kept.
        if (settingsFile.getVersion() >= 6) {
            PackageUserStateFile userStateFile = getUserStateFile(ps.packageName);
            ps.userStateMap = userStateFile.read();
            Logger.debug(LOG_TAG, "load pkg(%s) userStateMap: %s", ps.packageName, ps.userStateMap);
        } else {
            Logger.debug(LOG_TAG, "load pkg(%s) old userStateMap: %s", ps.packageName, ps.userStateMap);
        }

        if (ps.userStateMap == null) {
            ps.userStateMap = new SparseArray<>();
        }
        final SparseArray<PackageUserStateG> states = ps.userStateMap;
        // User 0 must always have a state; when it is missing, one is added and its data directory
        // is created, and any IOException from that is ignored.
        if (states.get(0) == null) {
            states.put(0, new PackageUserStateG());
            updated = true;
            try {
                GaiaUserManagerService.createUserData(ps, new int[]{0});
            } catch (IOException ignore) {
            }
        }
        // Removes states for users that no longer exist; for example, keys {0,10,11} with user ids
        // {0,10} give deleted = {11}.
        if (ps.userStateMap.size() > 1) {
            Collection<Integer> deleted = ArrayUtils.keysNotIn(ps.userStateMap,
                    GaiaUserManagerService.getInstance().getUserIds());
            if (deleted.size() > 0) {
                updated = true;
                GaiaUserManagerService.removeUserData(ps, ArrayUtils.toIntArray(deleted));
            }
        }

        // The file is written only when a user 0 state was added or states were removed.
        if (updated) {
            saveUserState(ps);
        }
        return true;
    }

    private void deletePackageData(PackageSettingG ps, PackageG pkg) {
        // The map entry and the package cache are removed only when a parsed package exists; the
        // app directory, the user data and the setting are removed in every case.
        if (pkg != null) {
            packages.remove(ps.packageName);
            PackageParserG.deletePackageCache(pkg);
        }
        File pkgPath = AppPathProvider.appDir(ps.packageName);
        try {
            // The second argument tells the delete call whether the directory sits in the helper's
            // storage.
            FileCompat.delete(pkgPath, ps.isInstalledInMirror());
        } catch (IOException e) {
            Logger.warn(LOG_TAG, e);
        }
        clearUserState(ps, true);

        removePackageSetting(ps);
    }

    private void clearUserState(PackageSettingG ps, boolean deleteData) {
        if (deleteData) {
            GaiaUserManagerService.removeAllUserData(ps);
        }
        // Clears the in-memory map and then deletes its file, so a later save can't bring back the
        // old states.
        ps.userStateMap.clear();
        getUserStateFile(ps.packageName).delete();
    }

    private void restorePackage(PackageSettingG ps, PackageG pkg) throws IOException {
        if (pkg != null) {
            packages.put(ps.packageName, pkg);
            PackageParserG.savePackageCache(pkg);
        }
        // The user state file is saved before the setting is added, so a saved setting always has
        // a user state file next to it.
        saveUserState(ps);
        addPackageSetting(ps);
    }

    void persistUserState(PackageSettingG ps) {
        // Needs only PackageCenter's read lock, since it writes one package's file and changes no
        // shared collection.
        final Lock lock = getExternalLock().readLock();
        lock.lock();
        try {
            saveUserState(ps);
        } finally {
            lock.unlock();
        }
    }

    void saveUserState(PackageSettingG ps) {
        PackageUserStateFile userStateFile = getUserStateFile(ps.packageName);
        userStateFile.write(ps.userStateMap);
    }

    void removeUserStates(int userId) {
        // The registry's read lock is enough because the packages map is only iterated; each
        // setting's user state map is changed under PackageCenter's write lock.
        final Lock lock = this.getLock().readLock();
        lock.lock();
        final Lock extLock = getExternalLock().writeLock();
        extLock.lock();
        try {
            for (PackageG pkg : packages.values()) {
                removeUserState(userId, pkg.mPackageSettingG);
            }
        } finally {
            extLock.unlock();
            lock.unlock();
        }
    }

    private void removeUserState(int userId, PackageSettingG ps) {
        // Users with no state for this package are skipped, so no data is removed and no file is
        // written for them.
        if (ps.userStateMap.get(userId) != null) {
            GaiaUserManagerService.removeUserData(ps, new int[]{userId});
            ps.userStateMap.remove(userId);
            saveUserState(ps);
        }
    }

    //<editor-fold desc="Install & uninstall">
    public void installPackage(PackageG pkg) throws IOException {
        final Lock lock = getLock().writeLock();
        lock.lock();
        final Lock extLock = getExternalLock().writeLock();
        extLock.lock();
        try {
            // The system info and the paths are refreshed before anything uses
            // pkg.mPackageSettingG.
            fixPackageSetting(pkg.mPackageSettingG);

            // Called for its side effect of making sure user 0 has a state before that state is
            // saved.
            pkg.mPackageSettingG.getUserState(0);

            PackageParserG.applyPackageSetting(pkg);

            // The package is loaded into the runtime before restorePackage saves it; a load
            // failure is only logged, so the install still saves.
            loadPackageToGaiaLocked(pkg);

            restorePackage(pkg.mPackageSettingG, pkg);

            writeSettingsIfDirty();
        } finally {
            extLock.unlock();
            lock.unlock();
        }
    }

    public PackageG uninstallPackage(String packageName) {
        final Lock lock = getLock().writeLock();
        lock.lock();
        final Lock extLock = getExternalLock().writeLock();
        extLock.lock();
        try {
            PackageG pkg = packages.get(packageName);
            if (pkg == null) {
                return null;
            }

            // The package is unloaded from the runtime first, then its files and its setting are
            // removed.
            unloadPackageFromGaiaLocked(pkg);

            deletePackageData(pkg.mPackageSettingG, pkg);

            writeSettingsIfDirty();
            return pkg;
        } finally {
            extLock.unlock();
            lock.unlock();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Load Unload">
    public void loadPackageToGaia(String packageName) {
        // Only reads the map, so the registry's read lock is enough; the runtime load still needs
        // PackageCenter's write lock.
        final Lock lock = getLock().readLock();
        lock.lock();
        final Lock extLock = getExternalLock().writeLock();
        extLock.lock();
        try {
            PackageG pkg = packages.get(packageName);
            if (pkg == null) {
                return;
            }

            loadPackageToGaiaLocked(pkg);
        } finally {
            extLock.unlock();
            lock.unlock();
        }
    }

    /**
     * Catches Throwable so that one bad package can't stop the load loop or an install.
     */
    private void loadPackageToGaiaLocked(PackageG pkg) {
        try {
            PackageCenter.getInstance().loadPackage(pkg);
            AmController.getInstance().loadPackage(pkg);
            Logger.debug(LOG_TAG, "loadPackageToGaiaWLocked pkg: %s", pkg);
        } catch (Throwable ex) {
            Logger.warn(LOG_TAG, "loadPackageToGaiaWLocked failed for pkg(" +
                    pkg.packageName + "): " + ex.getMessage(), ex);
        }
    }

    public void unloadPackage(String packageName) {
        final Lock lock = getLock().readLock();
        lock.lock();
        final Lock extLock = getExternalLock().writeLock();
        extLock.lock();
        try {
            PackageG pkg = packages.get(packageName);
            if (pkg == null) {
                return;
            }

            unloadPackageFromGaiaLocked(pkg);
        } finally {
            extLock.unlock();
            lock.unlock();
        }
    }

    private void unloadPackageFromGaiaLocked(PackageG pkg) {
        try {
            // Broadcasts are stopped before the activity manager and PackageCenter unload the
            // package; -1 is passed as the user argument.
            BroadcastDispatcher.getInstance().stopPackage(pkg.packageName, -1);
            AmController.getInstance().unloadPackage(pkg.packageName);
            PackageCenter.getInstance().unloadPackage(pkg);
            Logger.debug(LOG_TAG, "unloadPackageFromGaiaWLocked pkg: %s", pkg);
        } catch (Throwable ex) {
            Logger.warn(LOG_TAG, "unloadPackageFromGaiaWLocked failed for pkg(" +
                    pkg.packageName + "): " + ex.getMessage(), ex);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Settings">
    private Set<PackageSettingG> readPackageSettings() {
        packageSettings = settingsFile.read();
        // An unreadable or missing file yields an empty set, so callers never see null.
        if (packageSettings == null) {
            packageSettings = new HashSet<>();
        }

        return packageSettings;
    }

    private void addPackageSetting(PackageSettingG ps) {
        packageSettings.add(ps);
        settingsDirty = true;
    }

    private void removePackageSetting(PackageSettingG ps) {
        // Only a real removal marks the set dirty, so deleting an unknown setting causes no write.
        if (packageSettings.remove(ps)) {
            settingsDirty = true;
        }
    }

    /**
     * Takes only the registry's own write lock, which guards settingsDirty and packageSettings.
     */
    private void flushSettings() {
        final Lock lock = getLock().writeLock();
        lock.lock();
        try {
            writeSettingsIfDirty();
        } finally {
            lock.unlock();
        }
    }

    private void writeSettingsIfDirty() {
        if (!settingsDirty) {
            return;
        }
        settingsFile.write(packageSettings);
        settingsDirty = false;
    }
    //</editor-fold>

    //<editor-fold desc="===Helpers===">
    private void fixPackageSetting(PackageSettingG ps) {
        PackageInfo foundPackage = null;
        try {
            // GET_META_DATA asks for metadata too; NameNotFoundException sets pkgInfoInSystem to
            // null, which callers read as "deleted from the system".
            foundPackage = ClientEnvironment.getInstance().getPackageManager()
                    .getPackageInfo(ps.packageName, PackageManager.GET_META_DATA);
            ps.pkgInfoInSystem = foundPackage;
        } catch (PackageManager.NameNotFoundException ignore) {
            ps.pkgInfoInSystem = null;
        }

        // For a package that depends on the system, the APK, library and split paths are always
        // taken from the live system copy, and no dex files are listed.
        if (ps.dependSystem) {
            if (foundPackage == null) {
                // package is deleted
                return;
            }

            ApplicationInfo appInfo = foundPackage.applicationInfo;

            ps.apkPath = PackageFlags.getApkPath(appInfo);
            ps.libPath = PackageFlags.getLibPath(appInfo, ps.primaryAbi);
            Logger.verbose(LOG_TAG, "dependSystem set apkPath(%s) libPath(%s)", ps.apkPath, ps.libPath);
            if (SdkCompat.supportsSplitApk()) {
                ps.splitCodePaths = PackageFlags.getSplitCodePaths(appInfo);
            }
            ps.dexFilePaths = new String[0];
        }

        // From here on, only packages whose storage must move between the app side and the helper
        // side are handled.
        if (!needsAbiFix(ps)) {
            return;
        }

        boolean needAppInHelper = ps.isInstalledInMirror();

        // The APK's parent directory is the unit that gets copied.
        String parentDir = new File(ps.apkPath).getParent();

        try {
            // true: the directory is copied into the helper storage and the local copy is deleted;
            // false: it is copied back from the helper and the local directory is made sure to
            // exist.
            if (needAppInHelper) {
                FileCompat.copyToMirror(new File(parentDir), null);
                // app => helper
                FileCompat.delete(new File(parentDir), false);
            } else {
                // helper => app
                FileCompat.copyFromMirror(new File(parentDir), null);
                FileUtils.ensureDirectory(parentDir);
            }
            // rewrite the paths stored in the package setting
            fixAllPaths(ps);
            // A failed copy skips both the path rewrite and the dirty flag, so the saved paths
            // stay as they were.
            settingsDirty = true;
        } catch (IOException ex) {
            Logger.error(LOG_TAG, "fixPackageSettingWLocked for pkg(" + ps.packageName + ") failed: "
                    + ex.getMessage(), ex);
        }
    }

    private boolean needsAbiFix(PackageSettingG ps) {
        // For example, a 64-bit process, a special package whose supportedAbis have no 32-bit ABI,
        // and an apkPath outside the helper root give true; in a 32-bit process, a 64-bit ABI and
        // an apkPath already under the helper root give true.
        return mirrorInstalled &&
                PackageUtils.isSpecial(ps.packageName) &&
                // Is 64bit here ?
                (LogTags.is64Bit ?
                        // no 32bit ABI in the package
                        !NativeLibraryHelperCompat.contains32BitAbi(ps.supportedAbis) &&
                                // not yet under the helper root
                                !ps.apkPath.startsWith(AppPathProvider.helperRoot().getAbsolutePath())
                        :
                        // a 64bit ABI in the package
                        NativeLibraryHelperCompat.contains64BitAbi(ps.supportedAbis) &&
                                // already under the helper root
                                ps.apkPath.startsWith(AppPathProvider.helperRoot().getAbsolutePath())
                );
    }

    private void fixAllPaths(PackageSettingG ps) {
        boolean needAppInHelper = ps.isInstalledInMirror();

        // oldPath is the unresolved app directory; newPath resolves that same directory to the
        // helper side (true) or the app side (false).
        String oldPath = AppPathProvider.appDir(ps.packageName).getAbsolutePath();
        String newPath;
        if (needAppInHelper) {
            newPath = AppPathProvider.appDir(ps.packageName).resolve(true).getAbsolutePath();
        } else {
            newPath = AppPathProvider.appDir(ps.packageName).resolve(false).getAbsolutePath();
        }

        Logger.info(LOG_TAG, "begin: fixAllPath");

        // ps.apkPath
        ps.apkPath = PathUtils.replacePrefix(ps.apkPath, oldPath, newPath);
        Logger.info(LOG_TAG, "ps.apkPath: " + ps.apkPath);
        // ps.libPath
        ps.libPath = PathUtils.replacePrefix(ps.libPath, oldPath, newPath);
        Logger.info(LOG_TAG, "ps.libPath: " + ps.libPath);

        // ps.splitCodePaths
        PathUtils.replacePrefix(ps.splitCodePaths, oldPath, newPath);
        Logger.dump(LOG_TAG, "ps.splitCodePaths: ", ps.splitCodePaths);
        // ps.dexFilePaths
        PathUtils.replacePrefix(ps.dexFilePaths, oldPath, newPath);
        Logger.dump(LOG_TAG, "ps.dexFilePaths: ", ps.dexFilePaths);
    }
    //</editor-fold>

}
