/*
 * Re-exports the host app's generated drawable id under an engine constant; the class cannot be
 * instantiated.
 */
package com.seltatra.gaia.res;

import com.app.hider.master.vault.dialer.R;

/**
 * The engine's drawable resource ids.
 */
public final class GaiaDrawables {
    public static final int ic_gaia_icon_background = R.drawable.ic_gaia_icon_background;

    private GaiaDrawables() {
    }
}
