/*
 * Names the static setArgV0 of android.os.Process, which takes the process name as a String and
 * sets it as the process's argv[0].
 */
package com.seltatra.gaia.naked.victims.android.os;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class ProcessN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.os.Process");

        @NIMethodParams({String.class})
        public static NakedStaticMethod<Void> setArgV0;
    }
}
