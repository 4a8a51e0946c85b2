/*
 * Names the constructor of com.android.internal.content.ReferrerIntent that takes a base Intent
 * and a referrer String, producing an Intent that also carries the referrer.
 */
package com.seltatra.gaia.naked.victims.com.android.internal.content;

import android.content.Intent;

import com.seltatra.gaia.naked.entity.NakedConstructor;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ReferrerIntentN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class, "com.android.internal.content.ReferrerIntent");

        @NIMethodParams({Intent.class, String.class})
        public static NakedConstructor<Intent> ctor;
    }
}
