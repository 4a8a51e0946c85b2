/*
 * Names the static method updateCheckRecycle of android.os.Message, which takes one int and
 * returns nothing. The class is looked up through tryNake.
 */
package com.seltatra.gaia.naked.victims.android.os;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class MessageN {

    public static class L21 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(L21.class, "android.os.Message");

        @NIMethodParams({int.class})
        public static NakedStaticMethod<Void> updateCheckRecycle;
    }
}
