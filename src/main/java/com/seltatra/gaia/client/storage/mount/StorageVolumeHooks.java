/*
 * Holds MethodHook subclasses for storage service calls, each of which presents the sandbox sdcard
 * directory from AppPathProvider as mounted storage. getVolumeState answers mounted for that exact
 * path. On KitKat and later, mkdirs creates the directory in the calling process and never reaches
 * the service. getVolumeList passes the real result through after rewriting the path and state of
 * its first volume.
 */
package com.seltatra.gaia.client.storage.mount;

import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.hook.base.MethodHook;
import com.seltatra.gaia.client.hook.utils.ArgUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.victims.android.os.storage.StorageVolumeN;
import com.seltatra.gaia.os.AppPathProvider;

import java.io.File;
import java.lang.reflect.Method;

class StorageVolumeHooks {

    static class VolumeStateHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "getVolumeState";
        }

        @Override
        public Object call(Object proxyObj, Method method, Object... args) {
            // The first argument is cast to String, so a non-String value throws
            // ClassCastException.
            String path = (String) args[0];
            File sandboxDir = AppPathProvider.getSdcardDir();
            // The match is an exact string comparison with getPath, so "/sdcard/" would not match
            // "/sdcard".
            if (sandboxDir.getPath().equals(path)) {
                // Any other path falls through to the inherited call.
                return Environment.MEDIA_MOUNTED;
            }
            return super.call(proxyObj, method, args);
        }
    }

    static class MkdirsHook extends MethodHook {
        @Override
        public String getMethodName() {
            return "mkdirs";
        }

        @Override
        public boolean beforeCall(Object proxyObj, Method method, Object... args) {
            ArgUtils.fixArgs(args);
            return super.beforeCall(proxyObj, method, args);
        }

        @Override
        public Object call(Object proxyObj, Method method, Object... args) {
            // Below KitKat the call is not intercepted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return super.call(proxyObj, method, args);
            }
            // The path is the only argument or the second one
            String path;
            // A lone argument is the path. Otherwise the second one is, so (pkg, "/x/y") uses
            // "/x/y".
            if (args.length == 1) {
                path = (String) args[0];
            } else {
                path = (String) args[1];
            }
            File targetPath = new File(path);
            // Returns 0 when the directory already exists or is created, and -1 only when mkdirs
            // fails. A null path would make new File throw NullPointerException.
            if (!targetPath.exists()) {
                if (!targetPath.mkdirs()) {
                    return -1;
                }
            }
            return 0;
        }
    }

    static class VolumeListHook extends MethodHook {
        private static final String TAG = LogTags.tag(VolumeListHook.class);

        /**
         * Resolved once when the class initializes, so later changes from getSdcardDir are not
         * seen here.
         */
        private static final File sandboxDir = AppPathProvider.getSdcardDir();

        @Override
        public String getMethodName() {
            return "getVolumeList";
        }

        @Override
        public Object afterCall(Object proxyObj, Method method, Object[] args, Object originResult) {
            return originResult;
        }

        @Override
        public boolean beforeCall(Object proxyObj, Method method, Object... args) {
            if (args == null || args.length == 0) {
                return super.beforeCall(proxyObj, method, args);
            }
            // The first argument is replaced with getUid() only when it is an Integer. Empty or
            // null arguments skip both this step and fixArgs.
            if (args[0] instanceof Integer) {
                args[0] = getUid();
            }
            ArgUtils.fixArgs(args);
            return super.beforeCall(proxyObj, method, args);
        }

        @Override
        public Object call(Object proxyObj, Method method, Object... args) {
            try {
                Object originResult = method.invoke(proxyObj, args);
                // A result that is not a StorageVolume array fails this cast, and the exception
                // reaches the catch below.
                StorageVolume[] volumes = (StorageVolume[]) originResult;

                Logger.debug(TAG, "call origin volumns:", (Object) volumes);

                // Point the primary volume at the sandbox sdcard and report it as mounted
                if (volumes != null && volumes.length >= 1) {
                    try {
                        // The first element of the array is changed in place through reflection,
                        // so the returned array carries the sandbox path.
                        StorageVolumeN.G.mPath.set(volumes[0], sandboxDir);
                        StorageVolumeN.G.mState.set(volumes[0], Environment.MEDIA_MOUNTED);
                        Logger.debug(TAG, "call return volumes:", (Object) volumes);
                    } catch (Exception e) {
                        Logger.error("getVolumeList", "hook getVolumeList  exception ", e);
                    }
                    return volumes;
                }

                // This is reached only for a null or empty result, which is returned unchanged.
                return originResult;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable with its own type, the same as in
        // MediaSessionProxy.
        throw (T) thrown;
    }
}
