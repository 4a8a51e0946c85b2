/*
 * Binds ContentProviderClient's mContentProvider instance field, typed as an IInterface; nake logs
 * a warning when the class cannot be loaded.
 */
package com.seltatra.gaia.naked.victims.android.content;

import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ContentProviderClientN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.content.ContentProviderClient");

        public static NakedObject<IInterface> mContentProvider;
    }
}
