/*
 * Holds a parsed package's components, permissions, libraries and version data, and moves it
 * through a Parcel so it can be stored and restored. writeToParcel lays out the seven component
 * lists, each as a count followed by records, then the string lists, application info, metadata
 * and scalar fields, and finally the split arrays. The Parcel constructor reads the same order
 * back, skipping the optional-library list below data version 6 and the split arrays below version
 * 5. After reading, fixRuntime rebuilds the state that is never parceled: a permission lookup set
 * and the launchable flag. The query methods then answer component, permission and metadata
 * questions from these lists.
 */
package com.seltatra.gaia.server.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.helper.interfaces.ParcelableG;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.os.AppPathProvider;

import java.util.ArrayList;
import java.util.HashSet;

public class PackageG implements Parcelable {

    /**
     * The versioned creator lets a caller that knows the parcel's data version pass it in, so
     * layouts written without the later fields still read correctly.
     */
    public static final ParcelableG.VersionedCreator<PackageG> CREATOR = new ParcelableG.VersionedCreator<PackageG>() {
        @Override
        public PackageG readFromParcelWithVersion(Parcel source, int version) {
            return new PackageG(source, version);
        }

        @Override
        public PackageG createFromParcel(Parcel source) {
            // Without a version, the parcel is in writeToParcel's layout, the current one.
            return new PackageG(source, PackageParserG.CACHE_VERSION);
        }

        @Override
        public PackageG[] newArray(int size) {
            return new PackageG[size];
        }
    };
    /**
     * Version this instance was read with; the no-arg constructor leaves it at 0. Only the parcel
     * constructor consults it, to decide which optional fields are present.
     */
    private int dataVersion;
    /**
     * Not written to the parcel, so a copy read from a parcel has it null; getRunningHostPkgName
     * needs it set.
     */
    public PackageSettingG mPackageSettingG;
    public ArrayList<PackageParserG.Activity> activities;
    public ArrayList<PackageParserG.Activity> receivers;
    public ArrayList<PackageParserG.Provider> providers;
    public ArrayList<PackageParserG.Service> services;
    public ArrayList<PackageParserG.Instrumentation> instrumentations;
    public ArrayList<PackageParserG.Permission> permissions;
    public ArrayList<PackageParserG.PermissionGroup> permissionGroups;

    public ArrayList<String> requestedPermissions;
    /**
     * Derived from requestedPermissions by fixRuntime for constant-time lookups, and not parceled.
     */
    public HashSet<String> requestedPermissionSet;
    public ArrayList<String> protectedBroadcasts;
    public ApplicationInfo applicationInfo;
    public Bundle mAppMetaData;
    public String packageName;
    public int mPreferredOrder;
    public String mVersionName;
    public String mSharedUserId;
    public ArrayList<String> usesLibraries;
    public ArrayList<String> usesLibrariesOptional;
    public int mVersionCode;
    public int mSharedUserLabel;
    public ArrayList<ConfigurationInfo> configPreferences = null;
    public ArrayList<FeatureInfo> reqFeatures = null;

    public Signature[] mSignatures;
    public Object mSigningDetails;
    public String[] splitCodePaths;
    public int[] splitFlags;
    /**
     * True when some activity declares the MAIN action; recomputed by fixRuntime rather than
     * parceled.
     */
    private boolean launchable;


    /**
     * Leaves every list null; the caller must fill activities and requestedPermissions and call
     * fixRuntime before using the permission and launchable queries.
     */
    public PackageG() {
    }

    protected PackageG(Parcel in, int version) {
        dataVersion = version;
        // Each component list is a count followed by that many records, each consumed by the
        // component class's Parcel constructor; the seven lists must be read in the same order
        // writeToParcel emits them, or every later field is misread.
        int activitySize = in.readInt();
        activities = new ArrayList<>(activitySize);
        while (activitySize-- > 0) {
            PackageParserG.Activity a = new PackageParserG.Activity(in);
            activities.add(a);
        }
        int rcSize = in.readInt();
        receivers = new ArrayList<>(rcSize);
        while (rcSize-- > 0) {
            PackageParserG.Activity a = new PackageParserG.Activity(in);
            receivers.add(a);
        }
        int pSize = in.readInt();
        providers = new ArrayList<>(pSize);
        while (pSize-- > 0) {
            PackageParserG.Provider a = new PackageParserG.Provider(in);
            providers.add(a);
        }
        int sSize = in.readInt();
        services = new ArrayList<>(sSize);
        while (sSize-- > 0) {
            PackageParserG.Service a = new PackageParserG.Service(in);
            services.add(a);
        }
        int insSize = in.readInt();
        instrumentations = new ArrayList<>(insSize);
        while (insSize-- > 0) {
            PackageParserG.Instrumentation a = new PackageParserG.Instrumentation(in);
            instrumentations.add(a);
        }

        int prSize = in.readInt();
        permissions = new ArrayList<>(prSize);
        while (prSize-- > 0) {
            PackageParserG.Permission p = new PackageParserG.Permission(in);
            permissions.add(p);
        }
        int prgSize = in.readInt();
        permissionGroups = new ArrayList<>(prgSize);
        while (prgSize-- > 0) {
            PackageParserG.PermissionGroup p = new PackageParserG.PermissionGroup(in);
            permissionGroups.add(p);
        }
        requestedPermissions = in.createStringArrayList();
        protectedBroadcasts = in.createStringArrayList();
        applicationInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
        mAppMetaData = in.readBundle(Bundle.class.getClassLoader());
        packageName = in.readString();
        mPreferredOrder = in.readInt();
        mVersionName = in.readString();
        mSharedUserId = in.readString();
        usesLibraries = in.createStringArrayList();
        // These fields depend on the version. A plain createFromParcel passes the current
        // version, so both this list and the split arrays are read.
        if (dataVersion >= 6) {
            usesLibrariesOptional = in.createStringArrayList();
        } else {
            usesLibrariesOptional = new ArrayList<>();
        }
        mVersionCode = in.readInt();
        mSharedUserLabel = in.readInt();
        configPreferences = in.createTypedArrayList(ConfigurationInfo.CREATOR);
        reqFeatures = in.createTypedArrayList(FeatureInfo.CREATOR);
        if (dataVersion >= 5) {
            // split arrays are filled from the first index up, in the order they were written
            int splitCodePathsSize = in.readInt();
            // A count of 0 leaves the array null, so an empty array comes back as null: a
            // splitCodePaths of length 0 is written as 0 and read as null.
            if (splitCodePathsSize > 0) {
                splitCodePaths = new String[splitCodePathsSize];
                for (int i = 0; i < splitCodePathsSize; i++) {
                    splitCodePaths[i] = in.readString();
                }
            }
            int splitFlagsSize = in.readInt();
            if (splitFlagsSize > 0) {
                splitFlags = new int[splitFlagsSize];
                for (int i = 0; i < splitFlagsSize; i++) {
                    splitFlags[i] = in.readInt();
                }
            }
        }
        // Must run last, after activities and requestedPermissions are read, since it derives the
        // set and the launchable flag from them.
        fixRuntime();
    }


    /**
     * Positive when this package has the higher version code, negative when lower, zero when
     * equal; a null argument counts as older and gives 1. For example, codes 12 and 10 give 2.
     */
    public long compareVersion(PackageG pkg) {
        if (pkg == null) return 1;
        return mVersionCode - pkg.mVersionCode;
    }

    /**
     * Same comparison against an installed PackageInfo's versionCode.
     */
    public long compareVersion(PackageInfo pkg) {
        if (pkg == null) return 1;
        return mVersionCode - pkg.versionCode;
    }

    /**
     * Rebuilds state that the parcel does not carry, and requires non-null requestedPermissions
     * and activities. Only activities, not receivers, are checked for the MAIN action, and the
     * scan stops at the first match.
     */
    void fixRuntime() {
        requestedPermissionSet = new HashSet<>(requestedPermissions.size());
        requestedPermissionSet.addAll(requestedPermissions);
        launchable = false;
        for (PackageParserG.Activity activity : activities) {
            if (activity.hasAction("android.intent.action.MAIN")) {
                launchable = true;
                break;
            }
        }
    }

    /**
     * Reads the text stored in this package's file from AppPathProvider and returns it trimmed, so
     * "  Maps\n" becomes "Maps"; if the read yields null, null is returned.
     */
    public String getName() {
        String path = AppPathProvider.getPackageFile(this.packageName).getAbsolutePath();
        path = FileUtils.readText(path);
        if (path != null) return path.trim();
        return path;
    }

    /**
     * Picks one of two host package names by whether the package setting reports installation in
     * the mirror; mPackageSettingG must be set, which reading from a parcel does not do.
     */
    public String getRunningHostPkgName() {
        return this.mPackageSettingG.isInstalledInMirror()
                ? "com.app.hider.master.vault.dialer.helper64" : "com.app.hider.master.vault.dialer";
    }

    /**
     * Does this class name match any of the packages components (Activities, Receviers, etc)?
     *
     * @param className The name of the class
     * @return true if this class's name matches a component in this package
     */
    public boolean hasComponentClassName(String className) {
        // Only activities, receivers, providers and services are searched, in that order and each
        // from its last element; instrumentations and permissions are not. className must not be
        // null, since equals is called on it.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (className.equals(activities.get(i).className)) {
                return true;
            }
        }
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (className.equals(receivers.get(i).className)) {
                return true;
            }
        }
        for (int i = providers.size() - 1; i >= 0; i--) {
            if (className.equals(providers.get(i).className)) {
                return true;
            }
        }
        for (int i = services.size() - 1; i >= 0; i--) {
            if (className.equals(services.get(i).className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same search limited to activities, so a receiver or service class name returns false here.
     */
    public boolean hasActivityClassName(String className) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (className.equals(activities.get(i).className)) {
                return true;
            }
        }
        return false;
    }


    /**
     * When no metadata was parsed, a fresh empty Bundle is returned but not stored, so values put
     * into it are lost.
     */
    public Bundle getAppMetaData() {
        if (mAppMetaData == null) {
            return new Bundle();
        }
        return mAppMetaData;
    }

    /**
     * A key mapped to a null value counts as absent.
     */
    public boolean hasMetaDataKey(String key) {
        if (mAppMetaData == null) return false;
        return mAppMetaData.get(key) != null;
    }

    /**
     * Returns the live list, not a copy; changing it does not update requestedPermissionSet until
     * fixRuntime runs again.
     */
    public ArrayList<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    /**
     * Looks up the set built by fixRuntime, not the list, so it needs fixRuntime to have run.
     */
    public boolean hasRequestedPermission(String name) {
        return requestedPermissionSet.contains(name);
    }

    public boolean isLaunchable() {
        return this.launchable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout here must mirror the Parcel constructor field for field. Each component
        // record is its component, class name, metadata bundle, intent count and intents, and a
        // null intents list is written as count 0.
        dest.writeInt(activities.size());
        for (PackageParserG.Activity a : activities) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.ActivityIntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeInt(receivers.size());
        for (PackageParserG.Activity a : receivers) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.ActivityIntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeInt(providers.size());
        for (PackageParserG.Provider a : providers) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.ProviderIntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeInt(services.size());
        for (PackageParserG.Service a : services) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.ServiceIntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeInt(instrumentations.size());
        for (PackageParserG.Instrumentation a : instrumentations) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.IntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeInt(permissions.size());
        for (PackageParserG.Permission a : permissions) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.IntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeInt(permissionGroups.size());
        for (PackageParserG.PermissionGroup a : permissionGroups) {
            dest.writeParcelable(a.component, 0);
            dest.writeString(a.className);
            dest.writeBundle(a.metaData);
            dest.writeInt(a.intents != null ? a.intents.size() : 0);
            if (a.intents != null)
                for (PackageParserG.IntentInfo intentInfo : a.intents) {
                    intentInfo.writeToParcel(dest, flags);
                }
        }
        dest.writeStringList(requestedPermissions);
        dest.writeStringList(protectedBroadcasts);
        dest.writeParcelable(applicationInfo, flags);
        dest.writeBundle(mAppMetaData);
        dest.writeString(packageName);
        dest.writeInt(mPreferredOrder);
        dest.writeString(mVersionName);
        dest.writeString(mSharedUserId);

        dest.writeStringList(usesLibraries);
        // Always written, although the constructor reads it only at data version 6 or later.
        dest.writeStringList(usesLibrariesOptional);
        dest.writeInt(mVersionCode);
        dest.writeInt(mSharedUserLabel);
        dest.writeTypedList(configPreferences);
        dest.writeTypedList(reqFeatures);
        // A null array is written as count 0, matching the constructor's count-then-elements read;
        // writeStringArray writes the length and then each string, so both cases share one format.
        if (splitCodePaths == null) {
            dest.writeInt(0);
        } else {
            dest.writeStringArray(splitCodePaths);
        }
        // Same scheme for the flags: null becomes 0, otherwise writeIntArray writes the length and
        // then each int.
        if (splitFlags == null) {
            dest.writeInt(0);
        } else {
            dest.writeIntArray(splitFlags);
        }
    }
}
