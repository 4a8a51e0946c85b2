package com.seltatra.gaia.helper.utils;

import java.io.File;
import java.io.IOException;

import dalvik.system.DexFile;

/**
 * Optimized code of a guest's dex files.
 */
public final class OatUtils {

    private OatUtils() {
    }

    /** DIR/oat/ABI/NAME.odex beside the dex file DIR/NAME.apk. */
    public static String getOatPath(File dex, String packageName, String abi) {
        String name = dex.getName();
        int dot = name.lastIndexOf('.');
        File dir = new File(new File(dex.getParentFile(), "oat"), abi);
        return new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".odex").getAbsolutePath();
    }

    /** Has the runtime optimize dex into oatPath. */
    @SuppressWarnings("deprecation")
    public static void generateOat(File dex, String oatPath, String abi, boolean inMirror) throws IOException {
        FileUtils.ensureDirectory(new File(oatPath).getParentFile());
        DexFile.loadDex(dex.getAbsolutePath(), oatPath, 0).close();
    }
}
