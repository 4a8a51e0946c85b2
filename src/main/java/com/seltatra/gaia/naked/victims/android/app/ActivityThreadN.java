package com.seltatra.gaia.naked.victims.android.app;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.res.CompatibilityInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.entity.NakedStaticMethod;
import com.seltatra.gaia.naked.entity.NakedStaticObject;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;

import java.util.List;
import java.util.Map;

public class ActivityThreadN {

    public static class Util {
        /**
         * Codes of ActivityThread.H's messages; a code the running platform lacks is -1.
         */
        public static final int LAUNCH_ACTIVITY = code(G.H.LAUNCH_ACTIVITY);
        public static final int NEW_INTENT = code(G.H.NEW_INTENT);
        public static final int SCHEDULE_CRASH = code(G.H.SCHEDULE_CRASH);
        public static final int DISPATCH_PACKAGE_BROADCAST = code(G.H.DISPATCH_PACKAGE_BROADCAST);
        public static final int EXECUTE_TRANSACTION = code(G.H.EXECUTE_TRANSACTION);

        private static int code(NakedStaticObject<Integer> field) {
            return field == null ? -1 : field.get();
        }

        /**
         * The name H gives a message code, or the code itself where H cannot name it.
         */
        public static String getMsgCodeName(int code) {
            Object thread = G.currentActivityThread.call();
            if (G.H.codeToString == null || thread == null) {
                return String.valueOf(code);
            }
            return G.H.codeToString.call(G.mH.get(thread), code);
        }

        /**
         * The first intent of a NEW_INTENT message's data (up to API 27), or null.
         */
        public static Intent getIntentOfNewIntentData(Object data) {
            List<Intent> intents = G.NewIntentData.intents == null ? null : G.NewIntentData.intents.get(data);
            return intents == null || intents.isEmpty() ? null : intents.get(0);
        }

        public static void setIntentOfNewIntentData(Object data, Intent intent) {
            G.NewIntentData.intents.get(data).set(0, intent);
        }

        /**
         * A LoadedApk for the application, made by the thread as for any package it loads.
         */
        public static Object instanceLoadedApk(Object mainThread, ApplicationInfo info) {
            return G.getPackageInfoNoCheck.call(mainThread, info, CompatibilityInfo.DEFAULT_COMPATIBILITY_INFO);
        }

        public static List<Application> getmAllApplications(Object mainThread) {
            return G.mAllApplications.get(mainThread);
        }

        /**
         * Installs a provider of this process as the thread does at bind time (no holder: the
         * provider is created here), keeping no reference count on it.
         */
        public static Object installProvider(Object mainThread, Context context, ProviderInfo info, Object holder) {
            return G.installProvider.call(mainThread, context, holder, info, false, true, true);
        }
    }

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.app.ActivityThread");

        public static NakedStaticMethod<Object> currentActivityThread;
        public static NakedMethod<IBinder> getApplicationThread;
        public static NakedObject<Application> mInitialApplication;
        public static NakedObject<Object> mBoundApplication;
        public static NakedObject<Map<Object, Object>> mProviderMap;
        public static NakedObject<Handler> mH;
        public static NakedObject<List<Application>> mAllApplications;
        public static NakedObject<Instrumentation> mInstrumentation;
        public static NakedStaticObject<IInterface> sPackageManager;

        @NIMethodParams({ApplicationInfo.class, CompatibilityInfo.class})
        public static NakedMethod<Object> getPackageInfoNoCheck;

        /**
         * One signature per platform era, so it is bound by name.
         */
        public static NakedMethod<Object> installProvider;

        public static class H {
            public static Class<?> ORG_CLASS = NakedUtils.tryNake(H.class, "android.app.ActivityThread$H");

            public static NakedStaticObject<Integer> LAUNCH_ACTIVITY;
            public static NakedStaticObject<Integer> NEW_INTENT;
            public static NakedStaticObject<Integer> SCHEDULE_CRASH;
            public static NakedStaticObject<Integer> DISPATCH_PACKAGE_BROADCAST;
            public static NakedStaticObject<Integer> EXECUTE_TRANSACTION;

            @NIMethodParams({int.class})
            public static NakedMethod<String> codeToString;
        }

        public static class AppBindData {
            public static Class<?> ORG_CLASS = NakedUtils.nake(AppBindData.class, "android.app.ActivityThread$AppBindData");

            public static NakedObject<Object> info;
            public static NakedObject<ApplicationInfo> appInfo;
            public static NakedObject<String> processName;
            public static NakedObject<ComponentName> instrumentationName;
            public static NakedObject<List<ProviderInfo>> providers;
        }

        /**
         * The record as it was before API 16, named by a single authority.
         */
        public static class ProviderClientRecord {
            public static Class<?> ORG_CLASS = NakedUtils.nake(ProviderClientRecord.class, "android.app.ActivityThread$ProviderClientRecord");

            public static NakedObject<String> mName;
            public static NakedObject<IInterface> mProvider;
        }

        public static class ActivityClientRecord {
            public static Class<?> ORG_CLASS = NakedUtils.nake(ActivityClientRecord.class, "android.app.ActivityThread$ActivityClientRecord");

            public static NakedObject<Intent> intent;
            public static NakedObject<IBinder> token;
            public static NakedObject<ActivityInfo> activityInfo;
        }

        /**
         * The data of a NEW_INTENT message, up to API 27.
         */
        public static class NewIntentData {
            public static Class<?> ORG_CLASS = NakedUtils.tryNake(NewIntentData.class, "android.app.ActivityThread$NewIntentData");

            public static NakedObject<List<Intent>> intents;
        }
    }

    public static class J16 {
        public static class ProviderClientRecord {
            public static Class<?> ORG_CLASS = NakedUtils.nake(ProviderClientRecord.class, "android.app.ActivityThread$ProviderClientRecord");

            public static NakedObject<IInterface> mProvider;
            public static NakedObject<Object> mHolder;
        }
    }

    /**
     * performNewIntents(IBinder, List) up to API 23; null later.
     */
    public static class C {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(C.class, "android.app.ActivityThread");

        @NIMethodParams({IBinder.class, List.class})
        public static NakedMethod<Void> performNewIntents;
    }

    /**
     * performNewIntents(IBinder, List, boolean andPause) on API 24 to 28; null later.
     */
    public static class N24 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(N24.class, "android.app.ActivityThread");

        @NIMethodParams({IBinder.class, List.class, boolean.class})
        public static NakedMethod<Void> performNewIntents;
    }

    /**
     * getActivityClient(IBinder) and handleNewIntent(ActivityClientRecord, List), which deliver new
     * intents from API 31 on (API 35 too). handleNewIntent is bound by name, its record type being
     * hidden.
     */
    public static class S31 {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(S31.class, "android.app.ActivityThread");

        @NIMethodParams({IBinder.class})
        public static NakedMethod<Object> getActivityClient;

        public static NakedMethod<Void> handleNewIntent;
    }
}
