/*
 * Keeps a map from package name to parsed PackageG for the packages loaded into the virtual
 * environment, and answers package-manager queries from it through one shared instance. Reads take
 * the read lock of a single ReentrantReadWriteLock, while loadPackage and unloadPackage take no
 * lock themselves, so their callers must hold the write lock. Lookups by ComponentName go through
 * find, which picks the package by the component's package name and then the component list by
 * kind. Intent queries go through query, which either takes that explicit path or scans every
 * loaded filter, and newResolveInfo turns each hit into a ResolveInfo built with the info copy
 * constructors.
 */
package com.seltatra.gaia.server.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.exception.DiskNoSpaceException;
import com.seltatra.gaia.server.interfaces.IPackageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The "package" service: the in-memory index of the loaded packages, and the resolver that
 * answers component queries inside the virtual environment. PackageRegistry changes it under the
 * write lock of {@link #getLock()}.
 */
public class PackageCenter extends IPackageService.Stub {

    /**
     * Also handed to IntentFilter.match in query as its log label.
     */
    private static final String TAG = LogTags.tagOf(PackageCenter.class);

    /**
     * Created eagerly when the class loads, so get and getInstance return the same object without
     * any synchronization.
     */
    private static final PackageCenter INSTANCE = new PackageCenter();

    /**
     * Guards packages: readers in this class take its read lock, and writers outside it obtain the
     * lock through getLock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Keyed by packageName, so loading a package whose name is already present replaces the
     * earlier entry. A plain HashMap, so every access has to hold the lock.
     */
    private final Map<String, PackageG> packages = new HashMap<>();

    public static PackageCenter get() {
        return INSTANCE;
    }

    /**
     * Returns the same object as get.
     */
    public static PackageCenter getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
    }

    /**
     * A library the package uses must be one the system shares; the guest then loads it from
     * there, so nothing is copied.
     */
    public static void installLibrary(String lib, boolean inMirror) throws DiskNoSpaceException, IOException {
        // Asks the host's package manager for the names of its shared libraries; a null array is
        // handled like one that lacks the name.
        String[] libs = ClientEnvironment.get().getPackageManager().getSystemSharedLibraryNames();
        // Example: lib "x" against libs {"a", "b"} fails the contains check and throws
        // IOException; a name on the list returns with nothing else done.
        if (libs == null || !Arrays.asList(libs).contains(lib)) {
            throw new IOException("library(" + lib + ") not found in system");
        }
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Runs without locking; the caller holds the write lock from getLock.
     */
    void loadPackage(PackageG pkg) {
        packages.put(pkg.packageName, pkg);
    }

    /**
     * Removes by name, so whatever package is stored under that name goes, even if it is a
     * different object from pkg.
     */
    void unloadPackage(PackageG pkg) {
        packages.remove(pkg.packageName);
    }

    public List<PackageSettingG> getAllSettings() {
        Lock l = lock.readLock();
        l.lock();
        try {
            // A fresh list filled under the read lock, so later loads or unloads don't change it;
            // the setting objects in it are the stored ones.
            List<PackageSettingG> settings = new ArrayList<>(packages.size());
            for (PackageG pkg : packages.values()) {
                settings.add(pkg.mPackageSettingG);
            }
            return settings;
        } finally {
            l.unlock();
        }
    }

    public PackageG getPackage(String packageName) {
        Lock l = lock.readLock();
        l.lock();
        try {
            return packages.get(packageName);
        } finally {
            l.unlock();
        }
    }

    public PackageSettingG getSetting(String packageName) {
        // The read lock is held only inside getPackage; the setting is read after it is released.
        PackageG pkg = getPackage(packageName);
        return pkg == null ? null : pkg.mPackageSettingG;
    }

    public int getCount() {
        Lock l = lock.readLock();
        l.lock();
        try {
            return packages.size();
        } finally {
            l.unlock();
        }
    }

    /**
     * Whether the package is installed (loaded) in the virtual environment.
     */
    public boolean isLoaded(String packageName) {
        return getPackage(packageName) != null;
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags, int vuserId) {
        // Searches the activities list only; receivers are a separate kind.
        return query(intent, resolvedType, ACTIVITY);
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags, int vuserId) {
        return query(intent, resolvedType, SERVICE);
    }

    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int vuserId) {
        List<ResolveInfo> list = queryIntentActivities(intent, resolvedType, flags, vuserId);
        // Takes the first entry in query's order, which follows HashMap iteration over packages
        // and filter order within each component; the list is not sorted by priority first.
        return list.isEmpty() ? null : list.get(0);
    }

    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int vuserId) {
        List<ResolveInfo> list = queryIntentServices(intent, resolvedType, flags, vuserId);
        // Same first-entry pick as resolveIntent, over services.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags, int vuserId) {
        // find searched the activities list, so the cast holds, and the copy constructor means the
        // stored info is not handed out.
        PackageParserG.Activity a = (PackageParserG.Activity) find(component, ACTIVITY);
        return a == null ? null : new ActivityInfo(a.component);
    }

    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags, int vuserId) {
        // Receivers are stored as Activity components with an ActivityInfo, so the same cast and
        // copy apply to the receivers list.
        PackageParserG.Activity a = (PackageParserG.Activity) find(component, RECEIVER);
        return a == null ? null : new ActivityInfo(a.component);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags, int vuserId) {
        PackageG pkg = getPackage(packageName);
        return pkg == null ? null : new ApplicationInfo(pkg.applicationInfo);
    }

    /** The clone's package as installed here: its own version, application and install times. */
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags, int vuserId) {
        PackageG pkg = getPackage(packageName);
        if (pkg == null) {
            return null;
        }
        // Only the fields set below are filled; component arrays, signatures and permissions stay
        // unset, whatever flags holds.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg.packageName;
        info.versionCode = pkg.mVersionCode;
        info.versionName = pkg.mVersionName;
        info.applicationInfo = new ApplicationInfo(pkg.applicationInfo);
        // The times come from the stored setting, not from the host system's record of the
        // package.
        info.firstInstallTime = pkg.mPackageSettingG.firstInstallTime;
        info.lastUpdateTime = pkg.mPackageSettingG.lastUpdateTime;
        return info;
    }

    /**
     * The providers that run in the given process; a null process name gives every provider.
     */
    @Override
    public List<ProviderInfo> queryContentProviders(String processName, int vuid, int flags) {
        List<ProviderInfo> out = new ArrayList<>();
        Lock l = lock.readLock();
        l.lock();
        try {
            for (PackageG pkg : packages.values()) {
                for (PackageParserG.Provider p : pkg.providers) {
                    // Example: "com.a:remote" keeps only providers whose info names that process;
                    // after applyPackageSetting a provider with no process of its own carries the
                    // application's process name.
                    if (processName == null || processName.equals(p.component.processName)) {
                        out.add(new ProviderInfo(p.component));
                    }
                }
            }
        } finally {
            l.unlock();
        }
        return out;
    }

    /**
     * Kind selectors; in components any value other than ACTIVITY, RECEIVER or SERVICE falls
     * through to the providers list.
     */
    private static final int ACTIVITY = 0, RECEIVER = 1, SERVICE = 2, PROVIDER = 3;

    /**
     * Returns the package's own list rather than a copy, so callers must not change it.
     */
    private static List<? extends PackageParserG.Component<?, ?>> components(PackageG pkg, int kind) {
        switch (kind) {
            case ACTIVITY:
                return pkg.activities;
            case RECEIVER:
                return pkg.receivers;
            case SERVICE:
                return pkg.services;
            default:
                return pkg.providers;
        }
    }

    private PackageParserG.Component<?, ?> find(ComponentName component, int kind) {
        // Matches by package first, then by exact class name; the first component with that class
        // name wins, and null means either the package or the class is absent.
        PackageG pkg = getPackage(component.getPackageName());
        if (pkg == null) {
            return null;
        }
        for (PackageParserG.Component<?, ?> c : components(pkg, kind)) {
            if (component.getClassName().equals(c.className)) {
                return c;
            }
        }
        return null;
    }

    /**
     * An explicit component matches by name; otherwise every filter of the packages the intent
     * allows is matched against it.
     */
    private List<ResolveInfo> query(Intent intent, String resolvedType, int kind) {
        List<ResolveInfo> out = new ArrayList<>();
        // An explicit component skips the package and filter checks; its ResolveInfo then has no
        // filter, and priority and match stay 0.
        ComponentName component = intent.getComponent();
        if (component != null) {
            PackageParserG.Component<?, ?> c = find(component, kind);
            if (c != null) {
                out.add(newResolveInfo(c, null, 0, kind));
            }
            return out;
        }
        Lock l = lock.readLock();
        l.lock();
        try {
            for (PackageG pkg : packages.values()) {
                // When the intent names a package, every other package is skipped; otherwise all
                // loaded packages are scanned.
                if (intent.getPackage() != null && !intent.getPackage().equals(pkg.packageName)) {
                    continue;
                }
                for (PackageParserG.Component<?, ?> c : components(pkg, kind)) {
                    for (PackageParserG.IntentInfo filter : c.intents) {
                        // IntentFilter.match returns a negative code when the filter rejects the
                        // intent and a non-negative match code when it accepts.
                        int match = filter.match(intent.getAction(), resolvedType, intent.getScheme(), intent.getData(),
                                intent.getCategories(), TAG);
                        // Example: a filter with action VIEW and scheme "http" accepts a VIEW
                        // intent on an http URI, so the component is added with that code.
                        if (match >= 0) {
                            out.add(newResolveInfo(c, filter, match, kind));
                            // Stops at the component's first matching filter, so each component
                            // appears at most once, carrying that filter's priority.
                            break;
                        }
                    }
                }
            }
        } finally {
            l.unlock();
        }
        return out;
    }

    private static ResolveInfo newResolveInfo(PackageParserG.Component<?, ?> c, PackageParserG.IntentInfo filter, int match,
                                              int kind) {
        ResolveInfo ri = new ResolveInfo();
        // The info field set depends on kind; ACTIVITY and RECEIVER both fill activityInfo.
        if (kind == SERVICE) {
            // The casts assume the list chosen for kind holds this info type; a kind that doesn't
            // match its list would throw ClassCastException.
            ri.serviceInfo = new ServiceInfo((ServiceInfo) c.component);
        } else if (kind == PROVIDER) {
            ri.providerInfo = new ProviderInfo((ProviderInfo) c.component);
        } else {
            ri.activityInfo = new ActivityInfo((ActivityInfo) c.component);
        }
        if (filter != null) {
            ri.filter = filter;
            // Priority and isDefault come from the filter that matched; isDefault is true when it
            // declares CATEGORY_DEFAULT.
            ri.priority = filter.getPriority();
            ri.match = match;
            ri.isDefault = filter.hasCategory(Intent.CATEGORY_DEFAULT);
        }
        return ri;
    }
}
