package com.seltatra.gaia.helper.io;

import com.seltatra.gaia.os.AppPathProvider;

import java.io.File;

/**
 * A file under the engine's own root that also has a twin under the mirror root (the other
 * package's engine root, which holds the files of the other ABI).
 */
public class GFile extends File {

    public GFile(String path) {
        super(path);
    }

    public GFile(File parent, String child) {
        super(parent, child);
    }

    /** The twin under the mirror root when inMirror, else this file. */
    public GFile resolve(boolean inMirror) {
        if (!inMirror) {
            return this;
        }
        String local = AppPathProvider.root().getAbsolutePath();
        String path = getAbsolutePath();
        if (!path.startsWith(local)) {
            return this;
        }
        return new GFile(AppPathProvider.mirrorRoot().getAbsolutePath() + path.substring(local.length()));
    }
}
