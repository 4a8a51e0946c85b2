/*
 * Keeps an in-memory pass flag that decides whether an activity may open without the lock screen,
 * and a locked and an unlocked task description for recents. listenForHomeKey registers a receiver
 * for closed system dialogs. It also wraps the caller's LockListener so that lock and close events
 * clear the pass and certification sets it, each before forwarding. tryEnter combines the pass
 * with the subclass's isLockEnabled, opens the lock screen when refused and reapplies the last
 * TaskRecord. Subclasses supply the locked label and icon, the lock screen and how lock events
 * reach the listener.
 */
package com.seltatra.hider.vault.commons;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.seltatra.commons.utils.BitmapUtils;

/**
 * Holds a session pass (certified) that lets activities open without the lock screen. The pass is
 * dropped on home, recents, lock, close or screen off.
 */
public abstract class BaseVaultLock implements VaultLock {
    private static final String TAG = "a";

    /**
     * Only the wrapped onCertified sets this to true; lock, close, home key, recents and screen
     * off clear it. It is not persisted, so a new instance starts without a pass.
     */
    private boolean certified = false;
    private HomeKeyReceiver homeKeyReceiver;
    /**
     * Stays null until setTaskDescription runs on Lollipop or later, and tryEnter skips applying
     * it until then.
     */
    private TaskRecord taskRecord;

    protected abstract void bindCallbacks(Context context, LockListener observer);

    protected abstract int getLabelRes();

    protected abstract int getIconRes();

    protected abstract void applyTaskDescription(TaskRecord item);

    protected abstract void openLockScreen(Context context);


    @Override
    public void listenForHomeKey(Context context, LockListener callbacks) {
        // Monitor HOME KEY
        homeKeyReceiver = new HomeKeyReceiver();
        // Calling this twice registers a second receiver and keeps only the newest in the field,
        // which is the one stopListening unregisters.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, filter);
        // listen to lock events
        bindCallbacks(context, new LockListener() {
            @Override
            public void onLocked(Context context) {
                // The pass is cleared before forwarding, so the caller's callback already sees the
                // locked state.
                releaseCertificate();
                callbacks.onLocked(context);
            }

            @Override
            public void onClosed(Context context) {
                releaseCertificate();
                callbacks.onClosed(context);
            }

            @Override
            public void onCertified(Context context) {
                // The pass is set before forwarding, so an activity the callback starts gets
                // through tryEnter.
                certified = true;
                callbacks.onCertified(context);
            }
        });
    }

    @Override
    public void setTaskDescription(Context context, int labelId, int iconId) {
        // Below Lollipop nothing is built, and taskRecord keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String unlockedLabel = context.getString(labelId);
            Bitmap unlockedIcon = BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(context, iconId));
            ActivityManager.TaskDescription unlockedTask = new ActivityManager.TaskDescription(unlockedLabel, unlockedIcon);

            String lockedLabel = context.getString(getLabelRes());
            Bitmap lockedIcon = BitmapUtils.drawableToBitmap(ContextCompat.getDrawable(context, getIconRes()));
            ActivityManager.TaskDescription lockedTask = new ActivityManager.TaskDescription(lockedLabel, lockedIcon);

            // The lock state is sampled here as 1 for on and 0 for off, and is not refreshed until
            // this method runs again.
            int active = isLockEnabled(context) ? 1 : 0;

            taskRecord = new TaskRecord(unlockedTask, lockedTask, active);
            applyTaskDescription(taskRecord);
        }
    }

    @Override
    public boolean tryEnter(Activity activity) {
        Log.d(TAG, "TRYENTER2 haveCertifyPass:" + certified + " activity:" + activity);
        boolean canEnter = true;
        // Without a pass and with the lock on, entry is refused and the lock screen opens instead.
        // With the lock off, every activity may enter.
        if (!certified && isLockEnabled(activity)) {
            // directly redirect to the lock screen
            Log.d(TAG, "try to enter false, start calculator");
            // For example, with no pass and the lock on the result is false and the lock screen
            // opens. With a pass the result is true even while the lock is on.
            canEnter = false;
            openLockScreen(activity);
        }
        // The task description is applied whether or not entry is allowed.
        if (taskRecord != null) {
            taskRecord.apply(activity);
        }
        return canEnter;
    }

    @Override
    public void releaseCertificate() {
        Log.d(TAG, "releaseCertificate");
        certified = false;
    }

    @Override
    public void stopListening(Context context) {
        // If listenForHomeKey never ran, the field is null and nothing is unregistered.
        if (homeKeyReceiver != null) {
            context.unregisterReceiver(homeKeyReceiver);
        }
    }

    @Override
    public void releaseIfScreenOff(Context context) {
        // check interactive status
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // if screen is off, remove the pass
        boolean interactive = true;
        // isInteractive exists from API 20; older devices fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            interactive = pm.isInteractive();
        } else {
            interactive = pm.isScreenOn();
        }

        if (!interactive) {
            releaseCertificate();
        }
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "HomeKeyRecevier.onReceive");
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonKey);
                // A missing reason, or any reason other than homekey or recentapps, leaves the
                // pass unchanged.
                if (reason != null) {
                    if (reason.equals(homeKeyReason)) {
                        // home key pressed
                        certified = false;
                    } else if (reason.equals(recentAppsReason)) {
                        // recent apps opened
                        certified = false;
                    }
                }
            }
        }
    }
}
