package com.seltatra.gaia.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the classes of an apk that carries no dex are: a pre-optimized system apk keeps them in
 * oat/ISA/NAME.odex or .vdex beside it, one directory per instruction set.
 */
class ApkClassInfo {

    private final File apk;
    private final List<File> dexEntries = new ArrayList<>();

    private ApkClassInfo(File apk) {
        this.apk = apk;
    }

    static ApkClassInfo load(File apk) {
        ApkClassInfo info = new ApkClassInfo(apk);
        String name = apk.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File[] isaDirs = new File(apk.getParentFile(), "oat").listFiles();
        if (isaDirs != null) {
            for (File dir : isaDirs) {
                for (String ext : new String[]{".odex", ".vdex"}) {
                    File f = new File(dir, base + ext);
                    if (f.isFile() && f.canRead()) {
                        info.dexEntries.add(f);
                    }
                }
            }
        }
        return info;
    }

    boolean hasClasses() {
        return !dexEntries.isEmpty();
    }

    boolean hasAbiDir(String isaDirName) {
        return new File(apk.getParentFile(), "oat/" + isaDirName).isDirectory();
    }

    /**
     * The readable odex/vdex files that hold the apk's classes.
     */
    List<File> getDexEntries() {
        return dexEntries;
    }
}
