/*
 * A Parcelable pair of a package name and a count, written and read in that order. The no-argument
 * constructor leaves them at null and 0 for the caller to fill in.
 */
package com.seltatra.gaia.remote;

import android.os.Parcel;
import android.os.Parcelable;

/** A guest app's badge count. */
public class BadgerInfo implements Parcelable {
    public String packageName;
    public int badgerCount;

    public BadgerInfo() {
    }

    protected BadgerInfo(Parcel in) {
        packageName = in.readString();
        badgerCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(badgerCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BadgerInfo> CREATOR = new Creator<BadgerInfo>() {
        @Override
        public BadgerInfo createFromParcel(Parcel in) {
            return new BadgerInfo(in);
        }

        @Override
        public BadgerInfo[] newArray(int size) {
            return new BadgerInfo[size];
        }
    };
}
