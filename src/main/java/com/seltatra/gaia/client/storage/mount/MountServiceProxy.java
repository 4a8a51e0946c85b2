/*
 * Hooks the "mount" system service, choosing the storage-manager or mount-service stub factory
 * through SdkCompat.hasStorageManager(). The method hooks themselves come from MountServiceHandle.
 * hook() first runs the standard installation. On Lollipop it then overwrites the first entry of
 * the current user's mExternalDirsForApp array with the sandbox sdcard directory from
 * AppPathProvider.
 */
package com.seltatra.gaia.client.storage.mount;

import android.os.IInterface;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.ServiceHook;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.victims.android.os.EnvironmentN;
import com.seltatra.gaia.naked.victims.android.os.mount.IMountServiceN;
import com.seltatra.gaia.naked.victims.android.os.storage.IStorageManagerN;
import com.seltatra.gaia.os.AppPathProvider;

import java.io.File;

public class MountServiceProxy extends ServiceHook {
    private static final String TAG = LogTags.tag(MountServiceProxy.class);

    public MountServiceProxy() {
        // pickStubFactory is static because it must run as an argument to super, before any
        // instance state exists.
        super("mount", pickStubFactory());
    }

    private static NakedStaticMethod<IInterface> pickStubFactory() {
        return SdkCompat.hasStorageManager() ? IStorageManagerN.G.Stub.asInterface
                : IMountServiceN.G.Stub.asInterface;
    }

    @Override
    protected HookHandle<IInterface> createHookHandle(IInterface mountInterface) {
        return new MountServiceHandle(mountInterface);
    }

    @Override
    public void hook() {
        // The service hooks are installed before the path patch.
        super.hook();
        if (SdkCompat.isLollipop()) {
            File sandboxDir = AppPathProvider.getSdcardDir();

            // Replace the current user's primary external app dir with the sandbox sdcard
            Object currentUser = EnvironmentN.G.sCurrentUser.get();
            // Reflection returns the field's own array reference, so writing into it changes the
            // directories seen through the user environment object.
            File[] appExternalDirs = EnvironmentN.G.UserEnvironmentN.L.mExternalDirsForApp.get(currentUser);
            // A null or empty array is left alone, and nothing is logged in that case.
            if (appExternalDirs != null && appExternalDirs.length > 0) {
                appExternalDirs[0] = sandboxDir;

                Logger.debug(TAG, "hook() set 5.0 special sdcard path: ", sandboxDir.getPath());
            }
        }
    }
}
