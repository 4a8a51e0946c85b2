/*
 * Turns an apk into a PackageG by running the framework PackageParser and wrapping each parsed
 * item, and stores that PackageG in a per-package cache file so it can be read back without
 * parsing. parse fills the component lists and copies the package fields, then calls fixRuntime;
 * applyPackageSetting later points the application info and the component infos at the installed
 * paths from the PackageSettingG. Component and its subclasses pair a framework info with its
 * class name, meta-data and IntentInfo filters, and each Activity, Service or Provider filter
 * links back to its owner. CacheFile reads older layouts by remembering the version found in the
 * file and passing it to PackageG's reader.
 */
package com.seltatra.gaia.server.pm;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageParser;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.VersionedParcelFile;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an apk into a {@link PackageG}, keeps the parsed package in a cache file, and holds the
 * component model (each component keeps its info, class name, meta-data and intent filters).
 */
public class PackageParserG {

    /**
     * Tag for the warning logged when a cache can't be read.
     */
    private static final String TAG = LogTags.tagOf(PackageParserG.class);

    /**
     * The cache is written in PackageG's current layout: splits from 5, optional libraries from 6.
     */
    static final int CACHE_VERSION = 6;

    public static PackageG parse(ApkInfo apkInfo) throws PackageParser.PackageParserException {
        // Parses the base apk file with no flags; a parse failure reaches the caller as
        // PackageParserException, and split paths come from apkInfo rather than from the parser.
        PackageParser.Package p = new PackageParser().parsePackage(new File(apkInfo.apkPath), 0);
        PackageG pkg = new PackageG();
        // Each framework item is wrapped with its info object; the framework wrappers themselves
        // are not kept.
        pkg.activities = new ArrayList<>();
        for (PackageParser.Activity a : p.activities) {
            pkg.activities.add(new Activity(a.info, a));
        }
        pkg.receivers = new ArrayList<>();
        // Receivers reuse the Activity wrapper because the framework parses them as activities
        // with an ActivityInfo.
        for (PackageParser.Activity a : p.receivers) {
            pkg.receivers.add(new Activity(a.info, a));
        }
        pkg.providers = new ArrayList<>();
        for (PackageParser.Provider a : p.providers) {
            pkg.providers.add(new Provider(a.info, a));
        }
        pkg.services = new ArrayList<>();
        for (PackageParser.Service a : p.services) {
            pkg.services.add(new Service(a.info, a));
        }
        pkg.instrumentations = new ArrayList<>();
        for (PackageParser.Instrumentation a : p.instrumentation) {
            pkg.instrumentations.add(new Instrumentation(a.info, a));
        }
        pkg.permissions = new ArrayList<>();
        for (PackageParser.Permission a : p.permissions) {
            pkg.permissions.add(new Permission(a.info, a));
        }
        pkg.permissionGroups = new ArrayList<>();
        for (PackageParser.PermissionGroup a : p.permissionGroups) {
            pkg.permissionGroups.add(new PermissionGroup(a.info, a));
        }
        // requestedPermissions goes into a new list; every other field below is assigned by
        // reference from the parsed package.
        pkg.requestedPermissions = new ArrayList<>(p.requestedPermissions);
        pkg.protectedBroadcasts = p.protectedBroadcasts;
        pkg.applicationInfo = p.applicationInfo;
        pkg.mAppMetaData = p.mAppMetaData;
        pkg.packageName = p.packageName;
        pkg.mPreferredOrder = p.mPreferredOrder;
        pkg.mVersionName = p.mVersionName;
        pkg.mSharedUserId = p.mSharedUserId;
        pkg.usesLibraries = p.usesLibraries;
        pkg.usesLibrariesOptional = p.usesOptionalLibraries;
        pkg.mVersionCode = p.mVersionCode;
        pkg.mSharedUserLabel = p.mSharedUserLabel;
        pkg.configPreferences = p.configPreferences;
        pkg.reqFeatures = p.reqFeatures;
        pkg.splitCodePaths = apkInfo.splitCodePaths;
        // Called once every field is filled, so it sees the finished package.
        pkg.fixRuntime();
        return pkg;
    }

    /**
     * Reads the cached package of the setting, or null when there is none or it can't be read.
     */
    public static PackageG loadPackage(PackageSettingG ps) {
        // The cache path comes from the package name alone; nothing else in the setting is used
        // here.
        try {
            return new CacheFile(ps.packageName).read();
        } catch (Throwable e) {
            Logger.warn(TAG, "load cache of pkg(" + ps.packageName + ") failed", e);
            return null;
        }
    }

    public static void savePackageCache(PackageG pkg) {
        // Writes through CacheFile to package.cache in the package's app directory, in the
        // CACHE_VERSION layout.
        new CacheFile(pkg.packageName).write(pkg);
    }

    public static void deletePackageCache(PackageG pkg) {
        new CacheFile(pkg.packageName).delete();
    }

    /**
     * Points the application info and every component's copy of it at the installed files.
     */
    public static void applyPackageSetting(PackageG pkg) {
        // Needs pkg.mPackageSettingG set; the paths, ABIs and app id all come from it.
        PackageSettingG ps = pkg.mPackageSettingG;
        ApplicationInfo ai = pkg.applicationInfo;
        // The base apk and the split paths serve as both the private and the public source
        // locations.
        ai.sourceDir = ps.apkPath;
        ai.publicSourceDir = ps.apkPath;
        ai.splitSourceDirs = ps.splitCodePaths;
        ai.splitPublicSourceDirs = ps.splitCodePaths;
        ai.nativeLibraryDir = ps.libPath;
        ai.primaryCpuAbi = ps.primaryAbi;
        ai.secondaryCpuAbi = ps.secondaryAbi;
        ai.uid = ps.appId;
        // Without android:process the framework parser leaves the names null; the system's
        // package manager defaults them to the package, and so does this.
        if (ai.processName == null) {
            ai.processName = ai.packageName;
        }
        // Instrumentations, permissions and permission groups are left out; only these four kinds
        // receive the application info.
        List<Component<?, ?>> all = new ArrayList<>();
        all.addAll(pkg.activities);
        all.addAll(pkg.receivers);
        all.addAll(pkg.providers);
        all.addAll(pkg.services);
        // Every component gets the same ApplicationInfo object, so a later change to ai is seen
        // through all of them.
        for (Component<?, ?> c : all) {
            ((ComponentInfo) c.component).applicationInfo = ai;
            // A component with no process of its own inherits the application's, which the step
            // above filled in when it was null.
            if (((ComponentInfo) c.component).processName == null) {
                ((ComponentInfo) c.component).processName = ai.processName;
            }
        }
    }

    /**
     * Binds VersionedParcelFile to package.cache in one package's app directory.
     */
    private static class CacheFile extends VersionedParcelFile<PackageG> {
        /**
         * Starts at CACHE_VERSION and is replaced by the file's version in onVersionConflict, so
         * readFrom decodes the layout the file was written in.
         */
        private int version = CACHE_VERSION;

        CacheFile(String packageName) {
            super(new File(AppPathProvider.appDir(packageName), "package.cache"));
        }

        @Override
        public int getCurrentVersion() {
            return CACHE_VERSION;
        }

        @Override
        public void writeTo(PackageG pkg, Parcel dest) {
            // Always writes the current layout.
            pkg.writeToParcel(dest, 0);
        }

        @Override
        public PackageG readFrom(Parcel in) {
            // Decodes with the layout number held in version: CACHE_VERSION unless
            // onVersionConflict recorded the file's own.
            return PackageG.CREATOR.readFromParcelWithVersion(in, version);
        }

        @Override
        public boolean onVersionConflict(int fileVersion, int currentVersion) {
            // Example: a cache written at version 5 sets version to 5, and readFrom then asks
            // PackageG for that layout, which has splits but no optional libraries.
            version = fileVersion;
            return true;
        }
    }

    /**
     * A component: its info (ActivityInfo, ServiceInfo, ...), class name, meta-data and filters.
     * The Parcel constructor reads what PackageG.writeToParcel writes for each component.
     */
    public static abstract class Component<II extends IntentInfo, I extends PackageItemInfo & Parcelable> {
        /**
         * The framework info; its metaData is set to the same Bundle as the metaData field.
         */
        public I component;
        public String className;
        public Bundle metaData;
        /**
         * Filters in the order the parser or the cache gave them; query takes the first one that
         * matches.
         */
        public ArrayList<II> intents = new ArrayList<>();

        Component(I info, PackageParser.Component<?> src) {
            component = info;
            className = src.className;
            metaData = src.metaData;
            // The info carries the meta-data too: resolved infos are copies of it.
            component.metaData = src.metaData;
            // newIntent runs while the object is still being constructed, so a subclass override
            // must not depend on the subclass's own field initializers.
            for (IntentFilter filter : src.intents) {
                intents.add(newIntent(filter));
            }
        }

        /**
         * Reads in PackageG's per-component order: info, class name, meta-data bundle, filter
         * count, then each filter.
         */
        Component(Parcel in) {
            component = in.readParcelable(PackageItemInfo.class.getClassLoader());
            className = in.readString();
            metaData = in.readBundle(Bundle.class.getClassLoader());
            // Caches of older installs lack it in the info.
            component.metaData = metaData;
            // Counts down to zero; a count of zero or less reads no filters.
            int n = in.readInt();
            while (n-- > 0) {
                // Each filter is read as a plain IntentInfo and then copied into the component's
                // own filter type by newIntent.
                intents.add(newIntent(new IntentInfo(in)));
            }
        }

        /**
         * Converts a framework filter into this component's filter type; both constructors call it
         * for every filter.
         */
        abstract II newIntent(IntentFilter filter);
    }

    public static class Activity extends Component<ActivityIntentInfo, ActivityInfo> {
        Activity(ActivityInfo info, PackageParser.Component<?> src) {
            super(info, src);
        }

        public Activity(Parcel in) {
            super(in);
        }

        @Override
        ActivityIntentInfo newIntent(IntentFilter filter) {
            ActivityIntentInfo info = new ActivityIntentInfo(filter);
            // The back link lets a matched filter lead to its activity.
            info.activity = this;
            return info;
        }

        /**
         * True when any filter of this activity lists the action; false when it has no filters.
         */
        public boolean hasAction(String action) {
            for (ActivityIntentInfo info : intents) {
                if (info.hasAction(action)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class Service extends Component<ServiceIntentInfo, ServiceInfo> {
        Service(ServiceInfo info, PackageParser.Component<?> src) {
            super(info, src);
        }

        public Service(Parcel in) {
            super(in);
        }

        @Override
        ServiceIntentInfo newIntent(IntentFilter filter) {
            ServiceIntentInfo info = new ServiceIntentInfo(filter);
            info.service = this;
            return info;
        }
    }

    public static class Provider extends Component<ProviderIntentInfo, ProviderInfo> {
        Provider(ProviderInfo info, PackageParser.Component<?> src) {
            super(info, src);
        }

        public Provider(Parcel in) {
            super(in);
        }

        @Override
        ProviderIntentInfo newIntent(IntentFilter filter) {
            ProviderIntentInfo info = new ProviderIntentInfo(filter);
            info.provider = this;
            return info;
        }
    }

    /**
     * Instrumentations, permissions and permission groups keep plain IntentInfo filters with no
     * link back to their owner.
     */
    public static class Instrumentation extends Component<IntentInfo, InstrumentationInfo> {
        Instrumentation(InstrumentationInfo info, PackageParser.Component<?> src) {
            super(info, src);
        }

        public Instrumentation(Parcel in) {
            super(in);
        }

        @Override
        IntentInfo newIntent(IntentFilter filter) {
            return new IntentInfo(filter);
        }
    }

    public static class Permission extends Component<IntentInfo, PermissionInfo> {
        Permission(PermissionInfo info, PackageParser.Component<?> src) {
            super(info, src);
        }

        public Permission(Parcel in) {
            super(in);
        }

        @Override
        IntentInfo newIntent(IntentFilter filter) {
            return new IntentInfo(filter);
        }
    }

    public static class PermissionGroup extends Component<IntentInfo, PermissionGroupInfo> {
        PermissionGroup(PermissionGroupInfo info, PackageParser.Component<?> src) {
            super(info, src);
        }

        public PermissionGroup(Parcel in) {
            super(in);
        }

        @Override
        IntentInfo newIntent(IntentFilter filter) {
            return new IntentInfo(filter);
        }
    }

    /**
     * Subclasses IntentFilter, so the stored filters can be matched and parcelled as framework
     * filters.
     */
    public static class IntentInfo extends IntentFilter {
        IntentInfo(IntentFilter filter) {
            super(filter);
        }

        IntentInfo(Parcel in) {
            super(in);
        }
    }

    public static class ActivityIntentInfo extends IntentInfo {
        /**
         * Set by Activity.newIntent; null on a filter built any other way.
         */
        public Activity activity;

        ActivityIntentInfo(IntentFilter filter) {
            super(filter);
        }
    }

    public static class ServiceIntentInfo extends IntentInfo {
        public Service service;

        ServiceIntentInfo(IntentFilter filter) {
            super(filter);
        }
    }

    public static class ProviderIntentInfo extends IntentInfo {
        public Provider provider;

        ProviderIntentInfo(IntentFilter filter) {
            super(filter);
        }
    }
}
