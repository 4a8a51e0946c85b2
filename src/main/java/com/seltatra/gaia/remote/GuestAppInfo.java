/*
 * Holds an installed guest app's package name, base apk path, split apk paths, primary ABI and the
 * virtual users it is installed for, and carries them between processes as a Parcelable. The
 * Parcel constructor, reached through CREATOR, must read fields in the order writeToParcel writes
 * them. getApplicationInfo does not use the stored paths; it asks ActivityResolver for the package
 * under a given virtual user.
 */
package com.seltatra.gaia.remote;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.client.ipc.ActivityResolver;

/** The client's view of an installed guest app. */
public class GuestAppInfo implements Parcelable {
    public String packageName;
    public String apkPath;
    public String[] splitCodePaths;
    public String primaryAbi;
    private int[] installedUsers;

    public GuestAppInfo(String packageName, String apkPath, String[] splitCodePaths, String primaryAbi, int[] installedUsers) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.splitCodePaths = splitCodePaths;
        this.primaryAbi = primaryAbi;
        this.installedUsers = installedUsers;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * would shift every later value. A null array written by writeStringArray or writeIntArray
     * comes back as null.
     */
    protected GuestAppInfo(Parcel in) {
        packageName = in.readString();
        apkPath = in.readString();
        splitCodePaths = in.createStringArray();
        primaryAbi = in.readString();
        installedUsers = in.createIntArray();
    }

    /** The app's ApplicationInfo as the given virtual user sees it. */
    public ApplicationInfo getApplicationInfo(int vUserId) {
        // Passes flags 0, so no optional ApplicationInfo data is requested.
        return ActivityResolver.get().getApplicationInfo(packageName, 0, vUserId);
    }

    public int[] getInstalledUsers() {
        // Returns the stored array itself, so a caller that changes it changes this object.
        return installedUsers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(apkPath);
        dest.writeStringArray(splitCodePaths);
        dest.writeString(primaryAbi);
        dest.writeIntArray(installedUsers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GuestAppInfo{" + packageName + ", " + apkPath + "}";
    }

    public static final Creator<GuestAppInfo> CREATOR = new Creator<GuestAppInfo>() {
        @Override
        public GuestAppInfo createFromParcel(Parcel in) {
            return new GuestAppInfo(in);
        }

        @Override
        public GuestAppInfo[] newArray(int size) {
            return new GuestAppInfo[size];
        }
    };
}
