/*
 * Reads which ABIs an apk ships native code for, matches them against what the device runs, and
 * extracts the chosen ABI's libraries. The apk's zip is scanned for entries shaped
 * lib/ABI/NAME.so, and the result is intersected with Build.SUPPORTED_ABIS. createAbiHelper builds
 * an ABIHelper from the apk path. The helper keeps that intersection in the device's order of
 * preference and derives the primary and secondary ABIs and their runtime directory names from it.
 * It can also travel through a Parcel, so another process gets the same answer without rereading
 * the apk. The static bitness tests treat every ABI name outside a fixed 64-bit list as 32-bit.
 */
package com.seltatra.gaia.helper.compat;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.helper.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The ABIs of an apk's native code (its lib/ABI/ directories) and which of them this device runs.
 */
public final class NativeLibraryHelperCompat {

    private NativeLibraryHelperCompat() {
    }

    public static ABIHelper createAbiHelper(String packageName, ApkInfo apkInfo) {
        return new ABIHelper(apkInfo.apkPath);
    }

    /**
     * Exact names only: "arm64-v8a" is 64-bit, while "armeabi-v7a" or any unknown string counts as
     * 32-bit.
     */
    private static boolean is64BitAbi(String abi) {
        return abi.equals("arm64-v8a") || abi.equals("x86_64") || abi.equals("mips64") || abi.equals("riscv64");
    }

    /**
     * Returns true at the first name outside the 64-bit list; a null or empty array gives false.
     */
    public static boolean contains32BitAbi(String[] abis) {
        if (abis != null) {
            for (String abi : abis) {
                if (!is64BitAbi(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains64BitAbi(String[] abis) {
        if (abis != null) {
            for (String abi : abis) {
                if (is64BitAbi(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Native code for 32-bit ABIs only (code-less apps run on either side). */
    public static boolean supports32bitOnly(String[] abis) {
        // For example {"armeabi-v7a"} gives true, {"armeabi-v7a","arm64-v8a"} gives false, and
        // null or empty gives false because contains32BitAbi is false.
        return contains32BitAbi(abis) && !contains64BitAbi(abis);
    }

    /** Native code for 64-bit ABIs only. */
    public static boolean requires64bit(String[] abis) {
        // For example {"arm64-v8a"} gives true and {"arm64-v8a","armeabi"} gives false.
        return contains64BitAbi(abis) && !contains32BitAbi(abis);
    }

    /** The apk's native code as this device can run it. */
    public static class ABIHelper implements Parcelable {
        /**
         * The creator rebuilds a helper through the private Parcel constructor, which reads the
         * fields in the order writeToParcel writes them.
         */
        public static final Creator<ABIHelper> CREATOR = new Creator<ABIHelper>() {
            @Override
            public ABIHelper createFromParcel(Parcel source) {
                return new ABIHelper(source);
            }

            @Override
            public ABIHelper[] newArray(int size) {
                return new ABIHelper[size];
            }
        };

        private final String apkPath;
        /** The apk's ABIs the device supports, in the device's order of preference. */
        private final String[] supportedAbis;
        /**
         * Stays null unless reading the apk or extracting libraries failed; it is not final
         * because copyNativeLibrary may set it later.
         */
        private String error;

        public ABIHelper(String apkPath) {
            this.apkPath = apkPath;
            // One ABI has many .so entries, so the set drops the duplicates; its order does not
            // matter, because the final order comes from the device list.
            Set<String> apkAbis = new LinkedHashSet<>();
            try (ZipFile zip = new ZipFile(apkPath)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String[] parts = entries.nextElement().getName().split("/");
                    // Only entries exactly three segments deep count: "lib/arm64-v8a/libfoo.so"
                    // adds "arm64-v8a", while "lib/arm64-v8a/sub/libfoo.so" and "assets/lib/x.so"
                    // are skipped.
                    if (parts.length == 3 && parts[0].equals("lib") && parts[2].endsWith(".so")) {
                        apkAbis.add(parts[1]);
                    }
                }
            } catch (IOException e) {
                // Construction goes on with an empty set, so an unreadable apk ends up with no
                // supported ABIs and behaves like an apk without native code, apart from the error
                // text.
                error = "cannot read " + apkPath + ": " + e.getMessage();
            }
            List<String> supported = new ArrayList<>();
            // Walking the device list rather than the apk set gives the device's order: a device
            // list [arm64-v8a, armeabi-v7a, armeabi] and an apk set {armeabi-v7a, arm64-v8a} give
            // [arm64-v8a, armeabi-v7a].
            for (String abi : Build.SUPPORTED_ABIS) {
                if (apkAbis.contains(abi)) {
                    supported.add(abi);
                }
            }
            supportedAbis = supported.toArray(new String[supported.size()]);
        }

        /**
         * Must read apkPath, supportedAbis and error in the same order writeToParcel writes them.
         */
        private ABIHelper(Parcel in) {
            apkPath = in.readString();
            supportedAbis = in.createStringArray();
            error = in.readString();
        }

        public String[] getSupportedAbis() {
            return supportedAbis;
        }

        /** The preferred ABI, or the device's own when the apk has no native code. */
        public String getPrimaryAbi() {
            return supportedAbis.length > 0 ? supportedAbis[0] : Build.SUPPORTED_ABIS[0];
        }

        /** The first supported ABI of the other bitness, or null. */
        public String getSecondaryAbi() {
            // With [arm64-v8a, armeabi-v7a, armeabi] the primary is 64-bit, so this returns
            // armeabi-v7a. It returns null when every supported ABI has the primary's bitness or
            // when the list is empty.
            boolean primary64 = is64BitAbi(getPrimaryAbi());
            for (String abi : supportedAbis) {
                if (is64BitAbi(abi) != primary64) {
                    return abi;
                }
            }
            return null;
        }

        public String getPrimaryAbiDirName() {
            return dirName(getPrimaryAbi());
        }

        public String getSecondaryAbiDirName() {
            String abi = getSecondaryAbi();
            return abi == null ? null : dirName(abi);
        }

        /** The instruction set directory name of an ABI, as the runtime names it. */
        private static String dirName(String abi) {
            // For example "arm64-v8a" gives "arm64", "armeabi-v7a" and "armeabi" give "arm", and
            // "x86_64" is returned unchanged.
            if (abi.startsWith("arm64")) {
                return "arm64";
            }
            if (abi.startsWith("armeabi")) {
                return "arm";
            }
            return abi;
        }

        /** Extracts the primary ABI's libraries into libDir: 0, or -1 with getError set. */
        public int copyNativeLibrary(GFile libDir) {
            // An apk without usable native code needs nothing extracted, and libDir is not
            // created.
            if (supportedAbis.length == 0) {
                return 0;
            }
            // Here the primary is supportedAbis[0], since the list is known to be non-empty.
            String prefix = "lib/" + getPrimaryAbi() + "/";
            byte[] buf = new byte[64 * 1024];
            try (ZipFile zip = new ZipFile(apkPath)) {
                FileUtils.ensureDirectory(libDir);
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Skips other ABIs and nested paths, so "lib/arm64-v8a/libfoo.so" is written
                    // as libDir/libfoo.so.
                    if (!name.startsWith(prefix) || name.indexOf('/', prefix.length()) >= 0) {
                        continue;
                    }
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(new File(libDir, name.substring(prefix.length())))) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                }
                return 0;
            } catch (IOException e) {
                // The first IOException stops the whole copy; files already written stay in
                // libDir.
                error = e.getMessage();
                return -1;
            }
        }

        public String getError() {
            return error;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order here is the format the Parcel constructor reads back.
            dest.writeString(apkPath);
            dest.writeStringArray(supportedAbis);
            dest.writeString(error);
        }
    }
}
