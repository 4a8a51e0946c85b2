package com.seltatra.gaia.naked.victims.android.app;

import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class IActivityManagerN {

    public static class Util {
        /**
         * The task of the activity with this token, -1 when the system knows none.
         */
        public static int getTaskForActivity(IBinder token) {
            return G.getTaskForActivity.call(ActivityManagerNativeN.G.getDefault.call(), token, false);
        }
    }

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.app.IActivityManager");

        /**
         * Their parameter lists change between releases; callers fill arguments by paramList().
         */
        public static NakedMethod<Integer> startActivity;
        public static NakedMethod<Integer> startActivities;

        @NIMethodParams({IBinder.class, boolean.class})
        public static NakedMethod<Integer> getTaskForActivity;
    }

    public static class _N25 {
        /**
         * The provider holder before API 26, when it was nested in IActivityManager.
         */
        public static class ContentProviderHolder {
            public static Class<?> ORG_CLASS = NakedUtils.tryNake(ContentProviderHolder.class,
                    "android.app.IActivityManager$ContentProviderHolder");

            public static NakedObject<ProviderInfo> info;
            public static NakedObject<IInterface> provider;
            public static NakedObject<IBinder> connection;
        }
    }
}
