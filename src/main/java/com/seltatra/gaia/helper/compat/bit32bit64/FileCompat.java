package com.seltatra.gaia.helper.compat.bit32bit64;

import com.seltatra.gaia.exception.DiskNoSpaceException;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.os.AppPathProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on the engine's files and on their twins under the mirror root. The host and
 * its helper share one uid, so either side may work on both roots; the inMirror arguments say on
 * which side a file lives. The mirror operations copy a file to its twin under the other root,
 * whichever root it is in. Progress callbacks get the bytes of each chunk written.
 */
public final class FileCompat {

    private FileCompat() {
    }

    public static void copy(File from, File to, ProgressCallback<Long> callback, boolean inMirror) throws IOException {
        FileUtils.prepareFile(to);
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (callback != null) {
                    callback.onProgress((long) n);
                }
            }
        } catch (IOException e) {
            String msg = String.valueOf(e.getMessage());
            if (msg.contains("ENOSPC") || msg.contains("No space left")) {
                throw new DiskNoSpaceException("copy " + from + " failed", e);
            }
            throw e;
        }
    }

    public static void chmod(File file, int mode, boolean recursive, boolean inMirror) throws IOException {
        FileUtils.chmodRecursive(file.getAbsolutePath(), mode, recursive);
    }

    public static void mkdirs(File dir, int mode, boolean inMirror) throws IOException {
        FileUtils.mkdirsWithMode(dir.getAbsolutePath(), mode);
    }

    public static void deleteDir(File dir, boolean inMirror) throws IOException {
        delete(dir, inMirror);
    }

    public static void delete(File file, boolean inMirror) throws IOException {
        if (!FileUtils.delete(file)) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** Copies a file or directory to its twin under the other root. */
    public static void cloneToMirror(File file, ProgressCallback<Long> callback) throws IOException {
        copyTree(file, twin(file), callback, false);
    }

    public static void copyToMirror(File file, ProgressCallback<Long> callback) throws IOException {
        copyTree(file, twin(file), callback, false);
    }

    /** file is the mirror's copy; it is copied to its local twin. */
    public static void copyFromMirror(File file, ProgressCallback<Long> callback) throws IOException {
        copyTree(file, twin(file), callback, false);
    }

    /** Like copyToMirror, but files whose twin has the same size and time are skipped. */
    public static void syncToMirror(File file, ProgressCallback<Long> callback) throws IOException {
        copyTree(file, twin(file), callback, true);
    }

    public static void syncFromMirror(File file, ProgressCallback<Long> callback) throws IOException {
        copyTree(file, twin(file), callback, true);
    }

    /** The file's counterpart: under the mirror root for a local file, and the reverse. */
    private static File twin(File file) {
        String path = file.getAbsolutePath();
        String local = AppPathProvider.root().getAbsolutePath();
        String mirror = AppPathProvider.mirrorRoot().getAbsolutePath();
        if (path.startsWith(mirror)) {
            return new File(local + path.substring(mirror.length()));
        }
        if (path.startsWith(local)) {
            return new File(mirror + path.substring(local.length()));
        }
        throw new IllegalArgumentException("not an engine file: " + path);
    }

    private static void copyTree(File from, File to, ProgressCallback<Long> callback, boolean sync) throws IOException {
        File[] children = from.listFiles();
        if (children != null) {
            FileUtils.ensureDirectory(to);
            for (File child : children) {
                copyTree(child, new File(to, child.getName()), callback, sync);
            }
            return;
        }
        if (sync && to.length() == from.length() && to.lastModified() == from.lastModified()) {
            return;
        }
        copy(from, to, callback, false);
        to.setLastModified(from.lastModified());
    }
}
