package com.seltatra.hider.vault.commons;

import android.app.Activity;
import android.content.Context;

public interface VaultLock {
    /**
     * 给特定的Activity设定一个新的图标和Label，供Recents查看
     * only above 5.0
     */
    void setTaskDescription(Context context, int labelId, int iconId);

    /**
     * listen for HomeKey or Go to Desktop Events
     */
    void listenForHomeKey(Context context, LockListener callbacks);

    /**
     * try to enter the specific activity
     */
    boolean tryEnter(Activity activity);

    /**
     * Disable Vault Lock
     */
    void disableLock(Activity activity);

    /**
     * Stop listening to home events
     */
    void stopListening(Context context);


    /**
     * Drops the pass, so the next tryEnter checks the lock again.
     */
    void releaseCertificate();

    /**
     * Drops the pass only when the screen is not interactive.
     */
    void releaseIfScreenOff(Context context);

    void resetLock(Activity activity, boolean disablePrevious);

    boolean isLockEnabled(Context context);

}
