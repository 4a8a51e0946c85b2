/*
 * An ApkInfo is built from an archive path by getApkInfo or, in a receiving process, from a
 * Parcel. The PackageInfo is parsed from the archive lazily and is never parceled. The label and
 * icon are parceled once computed, so a received copy either already has them or parses the
 * archive again when they are asked for. getName falls back to the package name when no label
 * could be read.
 */
package com.seltatra.gaia.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.commons.graphics.DrawableUtils;
import com.seltatra.gaia.client.invocation.ClientEnvironment;

/**
 * An APK file to install and what is read from it. Label and icon are read from the file once
 * (ensureCached) and travel with the object, so they stay known after the file is gone.
 */
public class ApkInfo implements Parcelable {
    public String pkgName;
    public String apkPath;
    public String[] splitCodePaths;
    private String name;
    private Bitmap icon;
    /**
     * Because this field is transient and not written to the parcel, a received copy has it null
     * and getPackageInfo parses the archive again.
     */
    private transient PackageInfo packageInfo;

    public ApkInfo(String pkgName, String apkPath, String[] splitCodePaths) {
        this.pkgName = pkgName;
        this.apkPath = apkPath;
        this.splitCodePaths = splitCodePaths;
    }

    protected ApkInfo(Parcel in) {
        pkgName = in.readString();
        apkPath = in.readString();
        splitCodePaths = in.createStringArray();
        name = in.readString();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    /** Null when the file is not a readable APK. */
    public static ApkInfo getApkInfo(String apkPath) {
        PackageInfo info = readPackageInfo(apkPath);
        if (info == null) {
            return null;
        }
        // A single archive read gives no split paths, so splitCodePaths starts null.
        ApkInfo apkInfo = new ApkInfo(info.packageName, apkPath, null);
        apkInfo.packageInfo = info;
        return apkInfo;
    }

    private static PackageInfo readPackageInfo(String apkPath) {
        // Flags 0 asks for basic package data only; a null result means the file could not be
        // parsed as a package.
        PackageInfo info = ClientEnvironment.get().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info != null && info.applicationInfo != null) {
            // Label and icon resources are loaded from the archive itself.
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
        }
        return info;
    }

    public PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            packageInfo = readPackageInfo(apkPath);
        }
        return packageInfo;
    }

    public void ensureCached() {
        // A non-null name marks the cache as filled. When the archive cannot be read, name stays
        // null, and the next call tries again.
        if (name != null) {
            return;
        }
        PackageInfo info = getPackageInfo();
        if (info == null || info.applicationInfo == null) {
            return;
        }
        PackageManager pm = ClientEnvironment.get().getPackageManager();
        ApplicationInfo appInfo = info.applicationInfo;
        name = appInfo.loadLabel(pm).toString();
        icon = DrawableUtils.toBitmap(appInfo.loadIcon(pm));
    }

    public String getName() {
        ensureCached();
        // Falls back to the package name when no label was read, for example when the archive
        // could not be parsed.
        return name != null ? name : pkgName;
    }

    public Bitmap getIcon() {
        ensureCached();
        return icon;
    }

    public Drawable getIconDrawable(Context context) {
        Bitmap bitmap = getIcon();
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pkgName);
        dest.writeString(apkPath);
        dest.writeStringArray(splitCodePaths);
        // The write order must match the Parcel constructor exactly: pkgName, apkPath,
        // splitCodePaths, name, icon.
        dest.writeString(name);
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel in) {
            return new ApkInfo(in);
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };
}
