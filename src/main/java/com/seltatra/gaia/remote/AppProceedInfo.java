/*
 * Carries one package operation and its result between processes. It is created with an action, a
 * user and a path, and filled by make or success once the work ends. isProceeding, isSuccess and
 * isFailed then split on whether code is null and whether it is SUCCESS.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One install (action 1), update (2) or uninstall (3) and its outcome. It is proceeding until a
 * code is set.
 */
public class AppProceedInfo implements Parcelable {
    public enum Code {
        SUCCESS, FAIL, CANCEL, APK_INVALID, UPDATE_NO_NEED, HELPER_NO_INSTALL, HELPER_NO_REL_START,
        FILE_OP_ERROR, OAT_NO_READABLE, DISK_NO_SPACE, USE_LIBRARY_INSTALL_FAIL, REL_APP_INSTALL_FAIL, OAT_GEN_FAIL
    }

    public int action;
    public int userId;
    public String apkPath;
    public Code code;
    public String msg;
    public ApkInfo apkInfo;

    public AppProceedInfo(int action, int userId, String apkPath) {
        this.action = action;
        this.userId = userId;
        this.apkPath = apkPath;
    }

    protected AppProceedInfo(Parcel in) {
        action = in.readInt();
        userId = in.readInt();
        apkPath = in.readString();
        int c = in.readInt();
        // A written -1 means no code yet, and other values are ordinals. Reordering the Code
        // constants changes what a given parcel decodes to, so writer and reader must share the
        // same enum order.
        code = c < 0 ? null : Code.values()[c];
        msg = in.readString();
        apkInfo = in.readParcelable(ApkInfo.class.getClassLoader());
    }

    /**
     * Returns this, so a result can be set and handed back in one expression, for example return
     * info.make(Code.FAIL, msg).
     */
    public AppProceedInfo make(Code code, String msg) {
        this.code = code;
        this.msg = msg;
        return this;
    }

    public void setApkInfo(ApkInfo apkInfo) {
        this.apkInfo = apkInfo;
    }

    public void success() {
        make(Code.SUCCESS, null);
    }

    public boolean isProceeding() {
        return code == null;
    }

    public boolean isSuccess() {
        return code == Code.SUCCESS;
    }

    public boolean isFailed() {
        // Any non-null code other than SUCCESS counts as failure, including CANCEL and
        // UPDATE_NO_NEED.
        return code != null && code != Code.SUCCESS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(userId);
        dest.writeString(apkPath);
        dest.writeInt(code == null ? -1 : code.ordinal());
        dest.writeString(msg);
        dest.writeParcelable(apkInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AppProceedInfo{action=" + action + ", " + apkPath + ", " + code + ": " + msg + "}";
    }

    public static final Creator<AppProceedInfo> CREATOR = new Creator<AppProceedInfo>() {
        @Override
        public AppProceedInfo createFromParcel(Parcel in) {
            return new AppProceedInfo(in);
        }

        @Override
        public AppProceedInfo[] newArray(int size) {
            return new AppProceedInfo[size];
        }
    };
}
