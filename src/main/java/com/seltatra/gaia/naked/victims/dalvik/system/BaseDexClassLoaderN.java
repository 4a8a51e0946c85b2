package com.seltatra.gaia.naked.victims.dalvik.system;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

import dalvik.system.BaseDexClassLoader;

public class BaseDexClassLoaderN {

    public static class Util {
        /**
         * The loader's DexPathList as it prints itself: its dex elements and native library
         * directories.
         */
        public static String getPathListStr(BaseDexClassLoader loader) {
            return String.valueOf(G.pathList.get(loader));
        }
    }

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "dalvik.system.BaseDexClassLoader");

        public static NakedObject<Object> pathList;
    }
}
