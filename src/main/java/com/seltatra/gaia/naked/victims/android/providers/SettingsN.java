/*
 * Names the parts of android.provider.Settings that hold its value caches: the static
 * sNameValueCache of the System, Secure and Global tables, and the route from a NameValueCache to
 * its content provider. Two mirrors name the same NameValueCache class. One reaches
 * mContentProvider directly; the other reaches mProviderHolder, whose own mContentProvider is
 * named by ContentProviderHolder. Getting from a table to its provider means reading
 * sNameValueCache, then mContentProvider, or else mProviderHolder and then the holder's
 * mContentProvider.
 */
package com.seltatra.gaia.naked.victims.android.providers;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class SettingsN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.provider.Settings");

        public static class System {
            public static Class<?> ORG_CLASS = NakedUtils.nake(System.class, "android.provider.Settings$System");

            public static NakedStaticObject<Object> sNameValueCache;
        }

        public static class Secure {
            public static Class<?> ORG_CLASS = NakedUtils.nake(Secure.class, "android.provider.Settings$Secure");

            public static NakedStaticObject<Object> sNameValueCache;
        }

        /**
         * From API 17.
         */
        public static class Global {
            public static Class<?> ORG_CLASS = NakedUtils.tryNake(Global.class, "android.provider.Settings$Global");

            public static NakedStaticObject<Object> sNameValueCache;
        }

        /**
         * The cache's own provider reference, up to API 25.
         */
        public static class NameValueCache {
            public static Class<?> ORG_CLASS = NakedUtils.nake(NameValueCache.class, "android.provider.Settings$NameValueCache");

            public static NakedObject<Object> mContentProvider;
        }

        /**
         * From API 26 the cache holds its provider through a ContentProviderHolder.
         */
        public static class NameValueCacheOreo {
            /**
             * Uses the same class name as NameValueCache above; only the field named differs, and
             * the lookup here goes through tryNake.
             */
            public static Class<?> ORG_CLASS = NakedUtils.tryNake(NameValueCacheOreo.class, "android.provider.Settings$NameValueCache");

            public static NakedObject<Object> mProviderHolder;
        }

        public static class ContentProviderHolder {
            public static Class<?> ORG_CLASS = NakedUtils.tryNake(ContentProviderHolder.class, "android.provider.Settings$ContentProviderHolder");

            public static NakedObject<Object> mContentProvider;
        }
    }
}
