package com.seltatra.hider.vault.commons;

import android.content.Context;

/**
 * Lock events. The dialer screen reports an unlock as onCertified, disabling the lock as onClosed.
 */
public interface LockListener {
    void onLocked(Context context);

    void onClosed(Context context);

    void onCertified(Context context);
}
