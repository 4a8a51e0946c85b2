/*
 * Saves one package's per-user states in a file of its own, as a parcel of user id to state pairs
 * in format version 1. Reading and writing both go through ParcelHelper's sparse array helpers, so
 * each state is decoded with the same version the file carries. A file with a different version is
 * not accepted here, since onVersionConflict returns false.
 */
package com.seltatra.gaia.server.pm;

import android.os.Parcel;
import android.util.SparseArray;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.VersionedParcelFile;
import com.seltatra.gaia.os.AppPathProvider;

public class PackageUserStateFile extends VersionedParcelFile<SparseArray<PackageUserStateG>> {
    private static final String LOG_TAG = LogTags.tagOf(PackageUserStateFile.class);
    private static final int VERSION = 1;

    /**
     * Each package name maps to its own user state path.
     */
    public PackageUserStateFile(String packageName) {
        super(AppPathProvider.userStatePath(packageName));
    }

    public void writeUserStates(SparseArray<PackageUserStateG> settings, Parcel dest) {
        ParcelHelper.writeSparseArray(dest, settings);
    }

    public SparseArray<PackageUserStateG> readUserStates(Parcel reply) {
        return ParcelHelper.readSparseArray(reply, PackageUserStateG.CREATOR, VERSION);
    }

    @Override
    public void deleteFile() {
        super.deleteFile();
        // Also marks the file to be deleted when the JVM exits, after the superclass delete.
        getFile().deleteOnExit();
    }

    @Override
    public int getCurrentVersion() {
        return VERSION;
    }

    @Override
    public void writeTo(SparseArray<PackageUserStateG> data, Parcel dest) {
        writeUserStates(data, dest);
    }

    @Override
    public SparseArray<PackageUserStateG> readFrom(Parcel reply) {
        return readUserStates(reply);
    }

    @Override
    public boolean onVersionConflict(int fileVersion, int currentVersion) {
        return false;
    }
}
