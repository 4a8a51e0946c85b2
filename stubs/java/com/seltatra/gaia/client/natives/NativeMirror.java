// Stand-in for the engine's native library (not in this source tree): each step only logs.
package com.seltatra.gaia.client.natives;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * The guest's native layer (file-path redirection and VM native-method hooks). The native library
 * that does this work is not part of this source tree, so each step is logged, with the ABI the
 * guest was installed for, and the guest runs on the Java-level hooks alone.
 */
public final class NativeMirror {
    private static final String TAG = LogTags.forClass(NativeMirror.class);

    private NativeMirror() {
    }

    public static void init(String primaryAbi) {
        Logger.i(TAG, "native layer not present; guest abi: %s", primaryAbi);
    }

    public static void startAndroidVmNativeMethodHooker() {
        Logger.i(TAG, "native layer not present; VM native methods stay unhooked");
    }

    public static void initInstalledAppInfoBuffer() {
        Logger.i(TAG, "native layer not present; no installed-app buffer");
    }
}
