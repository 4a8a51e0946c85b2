/*
 * Prepares code for a guest's dex files. getOatPath derives where an odex goes beside its dex
 * file. generateOat creates that file's directory and has DexFile.loadDex write the optimized
 * output there. writeExtDex scans whole files for embedded dex images and packs the ones it finds
 * into a jar. The methods share no state.
 */
package com.seltatra.gaia.helper.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dalvik.system.DexFile;

/**
 * Optimized code of a guest's dex files.
 */
public final class OatUtils {

    private OatUtils() {
    }

    /** DIR/oat/ABI/NAME.odex beside the dex file DIR/NAME.apk. */
    public static String getOatPath(File dex, String packageName, String abi) {
        // For /data/app/x/base.apk and abi arm64 this yields /data/app/x/oat/arm64/base.odex. A
        // name whose only dot is its first character keeps its whole name, so .apk becomes
        // .apk.odex.
        String name = dex.getName();
        int dot = name.lastIndexOf('.');
        File dir = new File(new File(dex.getParentFile(), "oat"), abi);
        return new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".odex").getAbsolutePath();
    }

    /** Has the runtime optimize dex into oatPath. */
    @SuppressWarnings("deprecation")
    public static void generateOat(File dex, String oatPath, String abi, boolean inMirror) throws IOException {
        // The parent directory is created first so that the runtime has somewhere to write the
        // optimized file.
        FileUtils.ensureDirectory(new File(oatPath).getParentFile());
        // The returned DexFile is closed at once; only the file it leaves at oatPath is wanted.
        DexFile.loadDex(dex.getAbsolutePath(), oatPath, 0).close();
    }

    /**
     * Pulls the dex files embedded in a pre-optimized app's odex/vdex files into a jar at path
     * (classes.dex, classes2.dex, ...); false when they hold none.
     */
    public static boolean writeExtDex(String path, List<File> dexEntries) throws IOException {
        List<byte[]> dexes = new ArrayList<>();
        for (File entry : dexEntries) {
            byte[] data = new byte[(int) entry.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(entry))) {
                in.readFully(data);
            }
            // Every offset is tried that still leaves room for a full 0x70-byte dex header.
            for (int i = 0; i + 0x70 <= data.length; i++) {
                // This matches the dex magic: the four bytes "dex\n", then a version, then a zero
                // at offset 7.
                if (data[i] == 'd' && data[i + 1] == 'e' && data[i + 2] == 'x' && data[i + 3] == '\n' && data[i + 7] == 0) {
                    // header file_size, little-endian at 0x20
                    int size = ByteBuffer.wrap(data, i + 0x20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    // A size below the header length, or one running past the buffer, is treated
                    // as a false match and scanning goes on at the next byte. For example, with
                    // 1000 bytes read and a match at 100, a size of 1024 exceeds the 900 bytes
                    // left and is rejected.
                    if (size >= 0x70 && size <= data.length - i) {
                        byte[] dex = new byte[size];
                        System.arraycopy(data, i, dex, 0, size);
                        dexes.add(dex);
                        // This jumps past the copied image, and the loop's i++ supplies the last
                        // step. A 0x200-byte dex found at 0x40 resumes the scan at 0x240.
                        i += size - 1;
                    }
                }
            }
        }
        // When no image was found, path is never opened or written.
        if (dexes.isEmpty()) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
            for (int n = 0; n < dexes.size(); n++) {
                // Entries follow multidex naming: n=0 gives classes.dex, n=1 gives classes2.dex,
                // and n=2 gives classes3.dex.
                out.putNextEntry(new ZipEntry(n == 0 ? "classes.dex" : "classes" + (n + 1) + ".dex"));
                out.write(dexes.get(n));
                out.closeEntry();
            }
        }
        return true;
    }
}
