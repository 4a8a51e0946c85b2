/*
 * Names fields of com.android.internal.R$styleable for sync adapters, account authenticators and
 * windows. Each int[] field lists the attribute ids of one set. Each Integer field gives one
 * attribute's position within that array, the index used to read it from the TypedArray that
 * obtainStyledAttributes returns for that array.
 */
package com.seltatra.gaia.naked.victims.com.android.internal;

import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class RN {

    public static class G {

        /**
         * The framework's internal styleables: attribute arrays and indexes into them.
         */
        public static class styleable {
            public static Class<?> ORG_CLASS = NakedUtils.nake(styleable.class, "com.android.internal.R$styleable");

            /**
             * These are the attributes read from a sync adapter's XML description; the
             * SyncAdapter_ Integer fields below index into this array.
             */
            public static NakedStaticObject<int[]> SyncAdapter;
            public static NakedStaticObject<Integer> SyncAdapter_contentAuthority;
            public static NakedStaticObject<Integer> SyncAdapter_accountType;
            public static NakedStaticObject<Integer> SyncAdapter_userVisible;
            public static NakedStaticObject<Integer> SyncAdapter_supportsUploading;
            public static NakedStaticObject<Integer> SyncAdapter_isAlwaysSyncable;
            public static NakedStaticObject<Integer> SyncAdapter_allowParallelSyncs;
            public static NakedStaticObject<Integer> SyncAdapter_settingsActivity;

            /**
             * The same pairing of array and indexes applies to an account authenticator's XML
             * description.
             */
            public static NakedStaticObject<int[]> AccountAuthenticator;
            public static NakedStaticObject<Integer> AccountAuthenticator_accountType;
            public static NakedStaticObject<Integer> AccountAuthenticator_label;
            public static NakedStaticObject<Integer> AccountAuthenticator_icon;
            public static NakedStaticObject<Integer> AccountAuthenticator_smallIcon;
            public static NakedStaticObject<Integer> AccountAuthenticator_accountPreferences;
            public static NakedStaticObject<Integer> AccountAuthenticator_customTokens;

            /**
             * These are window theme attributes; the three indexes pick out translucency,
             * floating, and whether the wallpaper shows behind the window.
             */
            public static NakedStaticObject<int[]> Window;
            public static NakedStaticObject<Integer> Window_windowIsTranslucent;
            public static NakedStaticObject<Integer> Window_windowIsFloating;
            public static NakedStaticObject<Integer> Window_windowShowWallpaper;
        }
    }
}
