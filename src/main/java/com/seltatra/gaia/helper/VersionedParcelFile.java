package com.seltatra.gaia.helper;

import android.os.Parcel;
import android.util.AtomicFile;

import com.seltatra.gaia.helper.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file holding one object as a parcel: the subclass's header, the format version, then the
 * object. A file of another version is read only when onVersionConflict agrees, which is asked
 * before readFrom so the subclass can read that version.
 */
public abstract class VersionedParcelFile<T> {
    private static final String TAG = "VersionedParcelFile";

    private final File file;

    public VersionedParcelFile(File file) {
        this.file = file;
    }

    public abstract int getCurrentVersion();

    public abstract void writeTo(T data, Parcel dest);

    public abstract T readFrom(Parcel source);

    public abstract boolean onVersionConflict(int fileVersion, int currentVersion);

    public void writeHeader(Parcel dest) {
    }

    public boolean checkHeader(Parcel source) {
        return true;
    }

    public File getFile() {
        return file;
    }

    /** The stored object, or null when there is none or it cannot be read. */
    public T read() {
        if (!file.exists()) {
            return null;
        }
        Parcel p = Parcel.obtain();
        try {
            byte[] bytes = new AtomicFile(file).readFully();
            p.unmarshall(bytes, 0, bytes.length);
            p.setDataPosition(0);
            if (!checkHeader(p)) {
                Logger.w(TAG, "bad header: " + file);
                return null;
            }
            int version = p.readInt();
            if (version != getCurrentVersion() && !onVersionConflict(version, getCurrentVersion())) {
                return null;
            }
            return readFrom(p);
        } catch (Exception e) {
            Logger.w(TAG, "cannot read " + file + ": " + e);
            return null;
        } finally {
            p.recycle();
        }
    }

    /** Replaces the file's content in one step, so a failed write leaves the old content. */
    public void write(T data) {
        Parcel p = Parcel.obtain();
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            writeHeader(p);
            p.writeInt(getCurrentVersion());
            writeTo(data, p);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            out = atomic.startWrite();
            out.write(p.marshall());
            atomic.finishWrite(out);
        } catch (IOException e) {
            Logger.w(TAG, "cannot write " + file + ": " + e);
            atomic.failWrite(out);
        } finally {
            p.recycle();
        }
    }

    public void delete() {
        deleteFile();
    }

    public void deleteFile() {
        file.delete();
    }
}
