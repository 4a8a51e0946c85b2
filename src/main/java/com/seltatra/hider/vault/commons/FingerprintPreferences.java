package com.seltatra.hider.vault.commons;

import android.content.Context;

import com.seltatra.commons.utils.CommonUtils;
import com.seltatra.commons.utils.PreferenceHelper;

/**
 * fingerprint info
 */
public class FingerprintPreferences {
    private static final String itemKey = "ITEM_USE_FINGERPRINT";
    private static final String preferenceName = "PREFERENCE_NAME_VAULT";
    private static PreferenceHelper preferences;
    /**
     * Cached choice; null means the preference has not been read yet.
     */
    private static Boolean useFingerprint;

    private static PreferenceHelper getPreferences() {
        if (preferences == null) {
            // Locks on CommonUtils.class, so it contends with any other code that locks the same
            // class.
            synchronized (CommonUtils.class) {
                if (preferences == null) {
                    preferences = new PreferenceHelper(preferenceName);
                }
            }
        }
        return preferences;
    }

    /**
     * Records the user choice for using fingerprint
     *
     * @param use if use fingerprint
     */
    public static void setUseFingerprint(Context context, boolean use) {
        getPreferences().putBoolean(context, itemKey, use);
        useFingerprint = use;
    }

    /**
     * Indicates if the user has chosen to use fingerprint as an
     * authentication method.
     */
    public static boolean isUseFingerprint(Context context) {
        if (useFingerprint == null) {
            // Defaults to true, so fingerprint is used until the user turns it off.
            useFingerprint = getPreferences().getBoolean(context, itemKey, true);
        }
        return useFingerprint;
    }
}
