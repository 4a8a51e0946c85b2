/*
 * Holds where one installed package's files are, its ABI and flag choices, install times, app id
 * and per-user states, and converts it to and from a Parcel. writeToParcel writes the fields in a
 * fixed order and CREATOR reads them back in that order, reading a user-state array afterwards
 * only for data older than version 6. getUserState creates a state on first use, and getVuserIds
 * and getAppInfo report the users that have one.
 */
package com.seltatra.gaia.server.pm;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.util.SparseArray;

import com.seltatra.gaia.helper.interfaces.ParcelableG;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.remote.GuestAppInfo;

/**
 * The persisted setting of one installed package: where its files are, its ABIs, flags, times,
 * app id and the per-user states. Settings older than version 6 carry the user states inline.
 */
public class PackageSettingG {

    /**
     * Reads in exactly the order writeToParcel writes; version is the layout of the stored record.
     */
    public static final ParcelableG.ParcelCreator<PackageSettingG> CREATOR = new ParcelableG.ParcelCreator<PackageSettingG>() {
        @Override
        public PackageSettingG create(Parcel in, int version) {
            PackageSettingG ps = new PackageSettingG();
            ps.packageName = in.readString();
            ps.apkPath = in.readString();
            ps.libPath = in.readString();
            ps.primaryAbi = in.readString();
            ps.secondaryAbi = in.readString();
            ps.runningAbi = in.readString();
            ps.splitCodePaths = ParcelHelper.readStringArray(in);
            ps.dexFilePaths = ParcelHelper.readStringArray(in);
            ps.supportedAbis = ParcelHelper.readStringArray(in);
            // Booleans are stored as ints, and any non-zero value reads as true.
            ps.dependSystem = in.readInt() != 0;
            ps.useSystemApk = in.readInt() != 0;
            ps.useSystemOat = in.readInt() != 0;
            ps.hasDexExt = in.readInt() != 0;
            ps.launchable = in.readInt() != 0;
            ps.firstInstallTime = in.readLong();
            ps.lastUpdateTime = in.readLong();
            ps.appId = in.readInt();
            // From version 6 the record holds no user states, so userStateMap keeps the empty
            // array from the field initializer.
            if (version < 6) {
                ps.userStateMap = ParcelHelper.readSparseArray(in, PackageUserStateG.CREATOR, version);
            }
            return ps;
        }
    };

    public String packageName;
    public String apkPath;
    public String libPath;
    public String primaryAbi;
    public String secondaryAbi;
    public String runningAbi;
    public String[] splitCodePaths;
    public String[] dexFilePaths;
    public String[] supportedAbis;
    public boolean dependSystem;
    public boolean useSystemApk;
    public boolean useSystemOat;
    public boolean hasDexExt;
    public boolean launchable;
    public long firstInstallTime;
    public long lastUpdateTime;
    public int appId;
    /**
     * The package as the host system has it, refreshed at run time; never persisted.
     */
    public PackageInfo pkgInfoInSystem;
    /**
     * Keyed by virtual user id; getUserState adds entries, and nothing in this class removes them.
     */
    public SparseArray<PackageUserStateG> userStateMap = new SparseArray<>();

    /**
     * True when the package files live under the helper (mirror) root.
     */
    public boolean isInstalledInMirror() {
        // A plain prefix check on the path string; a null apkPath gives false.
        return apkPath != null && apkPath.startsWith(AppPathProvider.helperRoot().getAbsolutePath());
    }

    public PackageUserStateG getUserState(int userId) {
        // Creates and stores an empty state on first lookup, so merely asking for a user adds that
        // user to getVuserIds.
        PackageUserStateG state = userStateMap.get(userId);
        if (state == null) {
            state = new PackageUserStateG();
            userStateMap.put(userId, state);
        }
        return state;
    }

    public boolean isLaunched(int userId) {
        // Unlike getUserState, adds no entry for an unknown user and just returns false.
        PackageUserStateG state = userStateMap.get(userId);
        return state != null && state.launched;
    }

    public int[] getVuserIds() {
        // SparseArray keeps its keys sorted, so the ids come out in ascending order.
        int[] ids = new int[userStateMap.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = userStateMap.keyAt(i);
        }
        return ids;
    }

    public GuestAppInfo getAppInfo() {
        // The user ids are the ones with a state entry at call time.
        return new GuestAppInfo(packageName, apkPath, splitCodePaths, primaryAbi, getVuserIds());
    }

    /**
     * Writes no user states; the reader takes them inline only below version 6. A new field must
     * go at the same position here and in CREATOR.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeString(libPath);
        dest.writeString(primaryAbi);
        dest.writeString(secondaryAbi);
        dest.writeString(runningAbi);
        dest.writeStringArray(splitCodePaths);
        dest.writeStringArray(dexFilePaths);
        dest.writeStringArray(supportedAbis);
        dest.writeInt(dependSystem ? 1 : 0);
        dest.writeInt(useSystemApk ? 1 : 0);
        dest.writeInt(useSystemOat ? 1 : 0);
        dest.writeInt(hasDexExt ? 1 : 0);
        dest.writeInt(launchable ? 1 : 0);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(appId);
    }
}
