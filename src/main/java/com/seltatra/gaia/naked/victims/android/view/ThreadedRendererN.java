/*
 * Names the static setupDiskCache of android.view.ThreadedRenderer, which takes the File directory
 * where the renderer keeps its disk cache and returns nothing.
 */
package com.seltatra.gaia.naked.victims.android.view;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

import java.io.File;

public class ThreadedRendererN {

    /**
     * Null where the platform has no such class or method.
     */
    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class, "android.view.ThreadedRenderer");

        @NIMethodParams({File.class})
        public static NakedStaticMethod<Void> setupDiskCache;
    }
}
