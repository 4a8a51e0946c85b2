/*
 * Checks that FileCompat.syncToMirror copies a guest app's files to their twins under the mirror
 * root, that the copied bytes match, and that each copied byte is reported through a
 * ProgressCallback. A second sync over unchanged files must report nothing more, so the total
 * stays at the first sync's count.
 */
package com.seltatra.gaia.helper.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.os.AppPathProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCompatTest {

    @Test
    public void appFilesSyncToTheirMirrorTwinsOnce() throws Exception {
        GFile apk = AppPathProvider.baseApk("com.example.guest");
        FileUtils.prepareFile(apk);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        // A one-element array lets the anonymous callback add to a total that the test reads
        // afterwards; the sum of all onProgress calls is compared, not any single call.
        final long[] copied = new long[1];
        ProgressCallback<Long> counter = new ProgressCallback<Long>() {
            @Override
            public void onProgress(Long bytes) {
                copied[0] += bytes;
            }
        };

        GFile dir = AppPathProvider.appDir("com.example.guest");
        FileCompat.syncToMirror(dir, counter);
        // resolve(true) gives the mirror twin's path, which must lie under mirrorRoot and hold the
        // same bytes as the apk.
        File twin = apk.resolve(true);
        assertTrue(twin.getPath().startsWith(AppPathProvider.mirrorRoot().getPath()));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(twin.toPath()));
        // 5 is the length of the byte array written into the apk above.
        assertEquals(5, copied[0]);

        FileCompat.syncToMirror(dir, counter);
        // The counter is shared with the first sync, so any byte copied again would push the total
        // above 5.
        assertEquals("unchanged files are not copied again", 5, copied[0]);
    }
}
