/*
 * Takes package broadcasts, pulls the package name from the intent's data URI, and passes added,
 * replaced or removed events to the PackageRegistry singleton on a new background thread.
 */
package com.seltatra.gaia.server.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;

public class PackageChangeReceiver extends BroadcastReceiver {

    private static final String TAG = LogTags.getTag(PackageChangeReceiver.class);

    public PackageChangeReceiver() {
        Logger.debug(TAG, "construct");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name is the scheme-specific part of the data URI, so
        // "package:com.example.app" gives "com.example.app".
        final String packageName = intent.getData().getSchemeSpecificPart();
        final String action = intent.getAction();
        Logger.info(TAG, "onReceive intent:", intent, " pkg:", packageName);


        // Each broadcast starts its own thread, so registry calls can overlap and finish in any
        // order.
        new Thread() {
            @Override
            public void run() {
                // Any other action does nothing.
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    PackageRegistry.getInstance().onPackageAdded(packageName);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    PackageRegistry.getInstance().onPackageUpdated(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    PackageRegistry.getInstance().onPackageRemoved(packageName);
                }
            }
        }.start();

    }
}
