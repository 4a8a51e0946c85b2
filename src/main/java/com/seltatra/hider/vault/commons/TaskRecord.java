package com.seltatra.hider.vault.commons;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * The two recents entries of a task: the locked one (the disguise) while the lock is active, else
 * the unlocked one.
 */
public class TaskRecord {
    private final ActivityManager.TaskDescription unlocked;
    private final ActivityManager.TaskDescription locked;
    private int active;

    public TaskRecord(ActivityManager.TaskDescription unlocked, ActivityManager.TaskDescription locked, int active) {
        this.unlocked = unlocked;
        this.locked = locked;
        this.active = active;
    }

    public void apply(Activity activity) {
        activity.setTaskDescription(active == 1 ? locked : unlocked);
    }

    public void onLockCleared(Context context) {
        active = 0;
    }
}
