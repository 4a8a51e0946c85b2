/*
 * Small file system steps used by the engine's copy and extraction code. Failures come back as
 * IOException, as false from delete, or as null from readText.
 */
package com.seltatra.gaia.helper.utils;

import android.os.Parcel;
import android.system.ErrnoException;
import android.system.Os;

import com.seltatra.gaia.helper.io.GFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * File system helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The file's text, or null when it cannot be read. */
    public static String readText(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The whole content is collected first, so it is decoded as UTF-8 in one pass and no
            // character is split across buffer boundaries.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes a file or a whole directory; false when something is left. */
    public static boolean delete(File file) {
        // listFiles is null for a plain file or an unreadable directory, which ends the recursion.
        // The children's results are not checked; a leftover child makes the parent's own delete
        // fail instead.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    /** An empty file with its parent directories. */
    public static void prepareFile(File file) throws IOException {
        ensureDirectory(file.getParentFile());
        // An existing file is kept as it is; createNewFile only runs when the file is missing.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
    }

    public static void ensureDirectory(File dir) throws IOException {
        // The second isDirectory covers another thread or process creating the directory between
        // the checks, which makes mkdirs return false.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create directory " + dir);
        }
    }

    public static void ensureDirectory(String dir) throws IOException {
        ensureDirectory(new File(dir));
    }

    public static void chmod(String path, int mode) throws IOException {
        try {
            Os.chmod(path, mode);
        } catch (ErrnoException e) {
            // Wrapping ErrnoException lets callers handle a single exception type.
            throw new IOException("chmod " + path + " failed", e);
        }
    }

    /**
     * Only the last directory gets the mode; parents created by mkdirs keep the default mode.
     */
    public static void mkdirsWithMode(String dir, int mode) throws IOException {
        ensureDirectory(dir);
        chmod(dir, mode);
    }

    /** Sets the mode of path and, when recursive, of everything below it. */
    public static void chmodRecursive(String path, int mode, boolean recursive) throws IOException {
        chmod(path, mode);
        // Children are listed only when recursive is set, and a plain file has none, so the
        // recursion stops there.
        File[] children = recursive ? new File(path).listFiles() : null;
        if (children != null) {
            for (File child : children) {
                chmodRecursive(child.getAbsolutePath(), mode, true);
            }
        }
    }

    /**
     * Pairs with writeGFile: a null file is written as a null string and read back as null.
     */
    public static GFile readGFile(Parcel in) {
        String path = in.readString();
        return path == null ? null : new GFile(path);
    }

    public static void writeGFile(Parcel dest, GFile file) {
        dest.writeString(file == null ? null : file.getAbsolutePath());
    }
}
