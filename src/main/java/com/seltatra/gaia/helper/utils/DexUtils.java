/*
 * Tests whether an apk's zip has a top-level classes.dex entry.
 */
package com.seltatra.gaia.helper.utils;

import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Whether an apk carries its own dex code.
 */
public final class DexUtils {

    private DexUtils() {
    }

    public static boolean apkHasDex(ApkInfo apkInfo) {
        return fileHasDex(new File(apkInfo.apkPath));
    }

    public static boolean fileHasDex(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getEntry("classes.dex") != null;
        } catch (IOException e) {
            // A missing or unreadable file counts as having no dex.
            return false;
        }
    }
}
