/*
 * Holds UI helpers around a VaultLock: a three-button protection dialog and a toggle between two
 * manifest activities. showProtectionDialog offers to disable the lock, to reset it and then
 * notify the caller's ResetCallback, or to cancel. switchComponents reads the lock's current
 * state, so it gives the intended result only after the lock has been turned on or off.
 */
package com.seltatra.hider.vault.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class LockDialogs {
    public interface ResetCallback {
        void onReset();
    }

    /**
     * Show protection dialog
     */
    public static void showProtectionDialog(final Activity activity, final VaultLock lock, String passType, final ResetCallback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(0);
        builder.setTitle(activity.getString(R.string.dialog_protection_header));
        // passType fills the format argument of the protection message.
        builder.setMessage(activity.getString(R.string.dialog_protection_mesg_text, passType));
        builder.setNegativeButton(R.string.dialog_protection_disable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the lock is disabled here; the reset callback is not invoked.
                lock.disableLock(activity);
            }
        });

        builder.setNeutralButton(R.string.dialog_protection_reset_pin, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // resetLock runs with disablePrevious set to true before onReset, so the callback
                // sees the lock already reset.
                lock.resetLock(activity, true);
                callback.onReset();
            }
        });

        builder.setPositiveButton(R.string.dialog_protection_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 切换Android Manifest里定义的Component
     */
    public static void switchComponents(Context context, VaultLock lock, String calcClassName, String hashKeyActivity) {
        PackageManager pm = context.getPackageManager();
        ComponentName calcActivity = new ComponentName(context.getApplicationContext(), calcClassName);
        ComponentName pinActivity = new ComponentName(context.getApplicationContext(), hashKeyActivity);

        // With the lock on, the activity named by calcClassName is disabled and hashKeyActivity
        // enabled; with it off, the reverse. Each branch disables before it enables, and
        // DONT_KILL_APP keeps the running process alive.
        if (lock.isLockEnabled(context)) {
            pm.setComponentEnabledSetting(calcActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(pinActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(pinActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(calcActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
