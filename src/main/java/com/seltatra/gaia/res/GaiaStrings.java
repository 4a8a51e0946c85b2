package com.seltatra.gaia.res;

import com.app.hider.master.vault.dialer.R;

/**
 * The engine's string resource ids.
 */
public final class GaiaStrings {
    public static final int choose = R.string.choose;

    private GaiaStrings() {
    }
}
