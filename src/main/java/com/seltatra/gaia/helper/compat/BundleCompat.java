package com.seltatra.gaia.helper.compat;

import android.os.Bundle;
import android.os.IBinder;

/**
 * Binder values in a Bundle.
 */
public final class BundleCompat {

    private BundleCompat() {
    }

    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        bundle.putBinder(key, binder);
    }

    /** Null for a null bundle or a missing key. */
    public static IBinder getBinder(Bundle bundle, String key) {
        return bundle == null ? null : bundle.getBinder(key);
    }
}
