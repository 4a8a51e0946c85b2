package com.seltatra.gaia.res;

import com.app.hider.master.vault.dialer.R;

/**
 * The engine's layout resource ids.
 */
public final class GaiaLayouts {
    public static final int daemon_notification = R.layout.daemon_notification;

    private GaiaLayouts() {
    }
}
