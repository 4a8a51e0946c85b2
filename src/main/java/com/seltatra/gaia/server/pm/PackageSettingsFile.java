/*
 * Saves the set of package settings as one parcel file, headed by a four-char magic and a format
 * version. Writing puts the entry count first and then each setting; reading makes the same number
 * of settings with the version the file was written in. When the file's version differs from the
 * current one, that file version is kept, so each entry is decoded by its own format, and
 * PackageRegistry reads it through getVersion.
 */
package com.seltatra.gaia.server.pm;

import android.os.Parcel;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.VersionedParcelFile;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.AppPathProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class PackageSettingsFile extends VersionedParcelFile<Set<PackageSettingG>> {

    private static final String LOG_TAG = LogTags.tagOf(PackageSettingsFile.class);

    private static final char[] MAGIC = {'v', 'p', 'k', 'g'};

    private final static int DEFAULT_VERSION = 10;

    /**
     * Starts at the current format and is lowered to the file's version on a version conflict;
     * PackageRegistry uses it to decide where user states come from.
     */
    private int version = DEFAULT_VERSION;

    PackageSettingsFile() {
        super(AppPathProvider.settingsPath());
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int getCurrentVersion() {
        return DEFAULT_VERSION;
    }

    @Override
    public void writeHeader(Parcel dest) {
        dest.writeCharArray(MAGIC);
    }

    @Override
    public boolean checkHeader(Parcel reply) {
        char[] read = reply.createCharArray();
        // The read fails unless the header holds exactly the four magic chars.
        return Arrays.equals(read, MAGIC);
    }

    public void writeSettings(Set<PackageSettingG> settings, Parcel dest) {
        dest.writeInt(settings.size());
        for (PackageSettingG ps : settings) {
            ps.writeToParcel(dest, 0);
        }
    }

    public Set<PackageSettingG> readSettings(Parcel reply) {
        int size = reply.readInt();
        Set<PackageSettingG> settings = new HashSet<>();
        // Reads exactly the count written first; a count of zero or less gives an empty set.
        while (size-- > 0) {
            settings.add(PackageSettingG.CREATOR.create(reply, version));
        }
        return settings;
    }

    @Override
    public void deleteFile() {
        getFile().delete();
        // Deletes the file itself and then also resets the settings path state in AppPathProvider.
        AppPathProvider.resetSettings();
    }

    @Override
    public void writeTo(Set<PackageSettingG> data, Parcel dest) {
        writeSettings(data, dest);
    }

    @Override
    public Set<PackageSettingG> readFrom(Parcel reply) {
        return readSettings(reply);
    }

    @Override
    public boolean onVersionConflict(int fileVersion, int currentVersion) {
        Logger.dump(LOG_TAG, "onVersionConflict fileVersion:", fileVersion," currentVersion:", currentVersion);
        // Keeps the older file version so readSettings passes it to CREATOR; returning true is the
        // opposite of PackageUserStateFile's choice.
        this.version = fileVersion;
        return true;
    }
}
