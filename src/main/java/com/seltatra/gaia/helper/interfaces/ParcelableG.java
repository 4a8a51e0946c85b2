package com.seltatra.gaia.helper.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creators for parcel data written in a versioned format.
 */
public final class ParcelableG {

    private ParcelableG() {
    }

    /** Reads one object written at the given format version. */
    public interface ParcelCreator<T> {
        T create(Parcel source, int version);
    }

    /** A Parcelable creator that can also read an older format version. */
    public interface VersionedCreator<T> extends Parcelable.Creator<T> {
        T readFromParcelWithVersion(Parcel source, int version);
    }
}
