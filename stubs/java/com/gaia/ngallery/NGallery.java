// Stand-in for the photo-vault gallery library: keeps the setup and opens the system's picker,
// camera and video capture for the gallery items, behind the app's vault.
package com.gaia.ngallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public class NGallery {
    /** The lock the gallery opens behind: false means the vault took over the screen. */
    public interface Vault {
        boolean tryPassSilently(Activity activity);
    }

    private static GalleryConfig config;
    private static Vault vault;

    public static void setup(Context context, GalleryConfig galleryConfig, Vault galleryVault) {
        config = galleryConfig;
        vault = galleryVault;
    }

    /**
     * Starts the intent once the vault lets the user pass. A capture (fileSuffix given) needs
     * capture enabled and writes a new file under the storage path. Before setup the intent is
     * started as it is.
     */
    public static void open(Activity activity, Intent intent, String fileSuffix) {
        GalleryConfig c = config;
        if (c != null) {
            if ((fileSuffix != null && !c.captureEnabled) || !vault.tryPassSilently(activity)) {
                return;
            }
            if (fileSuffix != null) {
                File file = new File(c.storagePath, System.currentTimeMillis() + fileSuffix);
                file.getParentFile().mkdirs();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, c.providerAuthority, file));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            c.tracker.track(intent.getAction());
            if (c.debugMode) {
                Log.d("NGallery", "open " + intent);
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (c != null) {
                c.bugReporter.report("no activity for " + intent.getAction(), e);
            }
        }
    }
}
