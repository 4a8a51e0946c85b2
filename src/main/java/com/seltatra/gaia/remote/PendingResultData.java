/*
 * Carries the fields of a broadcast's PendingResult across processes as a Parcelable, and
 * fetchPendingResult rebuilds a PendingResult from them on the receiving side. writeToParcel and
 * the Parcel constructor share one field order. The two booleans travel as ints (1 or 0), and the
 * token travels as a strong binder, so the receiving process holds a live reference to the same
 * token object.
 */
package com.seltatra.gaia.remote;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a broadcast's PendingResult, sent to the guest process that runs the receiver.
 * The rebuilt PendingResult carries the real token, so finish() answers the real broadcast.
 */
public class PendingResultData implements Parcelable {
    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public int type;
    public boolean ordered;
    public boolean sticky;
    public IBinder token;
    public int sendingUser;
    public int flags;

    /** A delivery the engine makes itself has no broadcast to answer: finish() only ends it. */
    public PendingResultData(int sendingUser) {
        type = BroadcastReceiver.PendingResult.TYPE_UNREGISTERED;
        this.sendingUser = sendingUser;
    }

    /**
     * Must mirror writeToParcel field for field; any int read out of order would silently become
     * the wrong field.
     */
    protected PendingResultData(Parcel in) {
        resultCode = in.readInt();
        resultData = in.readString();
        // Sets this class's loader on the extras bundle; the loader is used when the bundle's
        // values are later unparcelled.
        resultExtras = in.readBundle(getClass().getClassLoader());
        type = in.readInt();
        ordered = in.readInt() != 0;
        sticky = in.readInt() != 0;
        token = in.readStrongBinder();
        sendingUser = in.readInt();
        flags = in.readInt();
    }

    public BroadcastReceiver.PendingResult fetchPendingResult() {
        // Builds a new PendingResult on each call. After the one-argument constructor, resultCode
        // is 0, resultData, resultExtras and token are null, and ordered and sticky are false.
        return new BroadcastReceiver.PendingResult(resultCode, resultData, resultExtras, type, ordered, sticky,
                token, sendingUser, flags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(type);
        dest.writeInt(ordered ? 1 : 0);
        dest.writeInt(sticky ? 1 : 0);
        dest.writeStrongBinder(token);
        dest.writeInt(sendingUser);
        // The parameter named flags shadows the field. this.flags writes the stored PendingResult
        // flags, and the parcel-write flags argument itself is not written.
        dest.writeInt(this.flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingResultData> CREATOR = new Creator<PendingResultData>() {
        @Override
        public PendingResultData createFromParcel(Parcel in) {
            return new PendingResultData(in);
        }

        @Override
        public PendingResultData[] newArray(int size) {
            return new PendingResultData[size];
        }
    };
}
