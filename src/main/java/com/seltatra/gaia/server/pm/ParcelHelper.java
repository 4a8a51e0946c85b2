/*
 * Static helpers that turn string arrays and sparse arrays into Parcel data and back. Each format
 * writes a count first; for sparse arrays, each key comes before its value, and the value is read
 * back through a versioned creator.
 */
package com.seltatra.gaia.server.pm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.seltatra.gaia.helper.interfaces.ParcelableG;

public class ParcelHelper {

    public static String[] readStringArray(Parcel reply) {
        int size = reply.readInt();
        // A negative count stands for a null array, so null and an empty array stay different.
        if (size < 0) {
            return null;
        }
        String[] array = new String[size];
        for (int j = 0; j < size; ++j) {
            array[j] = reply.readString();
        }
        return array;
    }

    public static <T> SparseArray<T> readSparseArray(Parcel reply, ParcelableG.ParcelCreator<T> creator,
                                                     int version) {
        // Reads exactly as many key/value pairs as the count says, for example a count of 2 reads
        // key, value, key, value.
        int size = reply.readInt();
        SparseArray<T> map = new SparseArray<>();
        while (size-- > 0) {
            int key = reply.readInt();
            T value = creator.create(reply, version);
            // append suits keys that come in ascending order, the same order writeSparseArray
            // writes them from keyAt.
            map.append(key, value);
        }
        return map;
    }

    public static <T extends Parcelable> void writeSparseArray(Parcel dest, SparseArray<T> map) {
        // Writes the count, then each key followed by its value, the layout readSparseArray
        // expects.
        int size = map.size();
        dest.writeInt(size);
        for (int i = 0; i < size; ++i) {
            dest.writeInt(map.keyAt(i));
            T value = map.valueAt(i);
            value.writeToParcel(dest, 0);
        }
    }
}
