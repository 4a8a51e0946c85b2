/*
 * Mirrors android.ddm.DdmHandleAppName.setAppName in two forms: J17 declares the (String, int)
 * signature and _J16 the one taking only a String. Both name the same platform class and differ
 * only in the parameter list.
 */
package com.seltatra.gaia.naked.victims.android.ddm;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class DdmHandleAppNameN {

    public static class J17 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(J17.class, "android.ddm.DdmHandleAppName");

        @NIMethodParams({String.class, int.class})
        public static NakedStaticMethod<Void> setAppName;
    }

    public static class _J16 {
        public static Class<?> ORG_CLASS = NakedUtils.nake(_J16.class, "android.ddm.DdmHandleAppName");

        @NIMethodParams({String.class})
        public static NakedStaticMethod<Void> setAppName;
    }
}
