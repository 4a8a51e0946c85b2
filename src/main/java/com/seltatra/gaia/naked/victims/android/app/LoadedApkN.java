/*
 * Gives reflective access to android.app.LoadedApk and its nested ServiceDispatcher and
 * ReceiverDispatcher classes through handle fields in G. Util forwards calls to the hidden methods
 * that get or forget a dispatcher for a ServiceConnection or BroadcastReceiver. Util can also go
 * the other way: from a dispatcher's inner object back to the connection, receiver, context or
 * handler it holds, by following that object's weak reference to its dispatcher. Util also reads
 * the loaded package's class loader and renders its chain of dex paths as one string. D.HuaWei.C
 * holds a field handle on LoadedApk that is looked up separately from G.
 */
package com.seltatra.gaia.naked.victims.android.app;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IInterface;

import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.marks.NIMethodParams;
import com.seltatra.gaia.naked.utils.NakedUtils;
import com.seltatra.gaia.naked.victims.dalvik.system.BaseDexClassLoaderN;

import dalvik.system.BaseDexClassLoader;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LoadedApkN {

    public static class Util {

        /**
         * Each get/forget method in Util is a thin forwarder: its arguments go to the hidden
         * method in the same order, and the IInterface result is returned unchanged.
         */
        public static IInterface getServiceDispatcher(Object loadedApk,
                                                      ServiceConnection c,
                                                      Context context,
                                                      Handler handler,
                                                      int flags) {
            return G.getServiceDispatcher.call(loadedApk, c, context, handler, flags);
        }

        public static IInterface forgetServiceDispatcher(Object loadedApk, Context context,
                                                         ServiceConnection c) {
            return G.forgetServiceDispatcher.call(loadedApk, context, c);
        }

        public static IInterface getReceiverDispatcher(Object loadedApk,
                                                       BroadcastReceiver r,
                                                       Context context,
                                                       Handler handler,
                                                       Instrumentation instrumentation,
                                                       boolean registered) {
            return G.getReceiverDispatcher.call(loadedApk, r, context, handler, instrumentation, registered);
        }

        public static IInterface forgetReceiverDispatcher(Object loadedApk,
                                                          Context context,
                                                          BroadcastReceiver r) {
            return G.forgetReceiverDispatcher.call(loadedApk, context, r);
        }


        /**
         * The inner connection keeps its dispatcher only through a WeakReference, so once that
         * dispatcher has been collected, get() yields null and this returns null. iInterface must
         * be an InnerConnection for the first field read to apply.
         */
        public static ServiceConnection getConnFromDispatcher(IInterface iInterface) {
            Object serviceDispatcher = G.ServiceDispatcher.InnerConnection.mDispatcher.get(iInterface).get();
            if (serviceDispatcher == null) {
                return null;
            }
            return G.ServiceDispatcher.mConnection.get(serviceDispatcher);
        }

        /**
         * This follows the same two-step read as getConnFromDispatcher, but through InnerReceiver,
         * and it returns null when the dispatcher reference has been cleared.
         */
        public static BroadcastReceiver getReceiverFromDispatcher(IInterface iInterface) {
            Object receiverDispatcher = G.ReceiverDispatcher.InnerReceiver.mDispatcher.get(iInterface).get();
            if (receiverDispatcher == null) {
                return null;
            }
            return G.ReceiverDispatcher.mReceiver.get(receiverDispatcher);
        }

        public static Context getContextFromDispatcher(IInterface iInterface) {
            Object receiverDispatcher = G.ReceiverDispatcher.InnerReceiver.mDispatcher.get(iInterface).get();
            if (receiverDispatcher == null) {
                return null;
            }
            return G.ReceiverDispatcher.mContext.get(receiverDispatcher);
        }

        /**
         * The value is read from the field mActivityThread, which G types as a Handler.
         */
        public static Handler getHandlerFromDispatcher(IInterface iInterface) {
            Object receiverDispatcher = G.ReceiverDispatcher.InnerReceiver.mDispatcher.get(iInterface).get();
            if (receiverDispatcher == null) {
                return null;
            }
            return G.ReceiverDispatcher.mActivityThread.get(receiverDispatcher);
        }

        public static ClassLoader getClassLoader(Object loadedApk) {
            return G.mClassLoader.get(loadedApk);
        }

        public static String calcClassLoaderPathChain(Object loadedApk) {
            final ClassLoader classLoader = G.mClassLoader.get(loadedApk);
            return calcClassLoaderPathChain(classLoader);
        }

        /**
         * The loop walks from the given loader up through its parents and stops at null or at the
         * system loader's parent. Only BaseDexClassLoader entries add an element, each being its
         * path list string, ordered from child to parent. For example, a dex loader whose parent
         * is the system loader's parent yields a one-element list. If no loader in the chain is a
         * dex loader, the result is "[]".
         */
        public static String calcClassLoaderPathChain(ClassLoader classLoader) {
            List<String> list = new LinkedList<String>();
            final ClassLoader sysClassLoaderParent = ClassLoader.getSystemClassLoader().getParent();
            // Walk up the loader chain, stopping before the boot loader
            while (classLoader != null && classLoader != sysClassLoaderParent) {
                if (classLoader instanceof BaseDexClassLoader) {
                    final BaseDexClassLoader baseDexClassLoader = (BaseDexClassLoader) classLoader;
                    list.add(BaseDexClassLoaderN.Util.getPathListStr(baseDexClassLoader));
                }
                classLoader = classLoader.getParent();
            }
            // Arrays.toString joins the elements as "[a, b]", so the chain order is kept in the
            // output.
            return Arrays.toString(list.toArray(new String[list.size()]));
        }
    }

    public static class G {

        /**
         * The handles below carry LoadedApk's member names. An NIMethodParams annotation lists the
         * parameter types used to tell apart the overloads of each method.
         */
        public static Class<?> ORG_CLASS = NakedUtils.nake(G.class, "android.app.LoadedApk");

        public static NakedObject<ApplicationInfo> mApplicationInfo;
        public static NakedObject<ClassLoader> mClassLoader;
        public static NakedObject<Object> mServices;

        @NIMethodParams({boolean.class, Instrumentation.class})
        public static NakedMethod<Application> makeApplication;

        @NIMethodParams({ServiceConnection.class, Context.class, Handler.class, int.class})
        public static NakedMethod<IInterface> getServiceDispatcher;

        @NIMethodParams({Context.class, ServiceConnection.class})
        public static NakedMethod<IInterface> forgetServiceDispatcher;


        @NIMethodParams({BroadcastReceiver.class, Context.class, Handler.class, Instrumentation.class, boolean.class})
        public static NakedMethod<IInterface> getReceiverDispatcher;

        @NIMethodParams({Context.class, BroadcastReceiver.class})
        public static NakedMethod<IInterface> forgetReceiverDispatcher;

        public static class ServiceDispatcher {

            public static Class<?> ORG_CLASS = NakedUtils.nake(ServiceDispatcher.class, "android.app.LoadedApk$ServiceDispatcher");

            public static NakedObject<ServiceConnection> mConnection;

            public static class InnerConnection {
                public static Class<?> ORG_CLASS = NakedUtils.nake(InnerConnection.class, "android.app.LoadedApk$ServiceDispatcher$InnerConnection");

                /**
                 * The field is typed as a WeakReference to Object, so Util calls get() twice: once
                 * on the handle to read the field, and once on the reference to reach the
                 * dispatcher.
                 */
                public static NakedObject<WeakReference<Object>> mDispatcher;
            }

        }

        public static class ReceiverDispatcher {

            public static Class<?> ORG_CLASS = NakedUtils.nake(ReceiverDispatcher.class, "android.app.LoadedApk$ReceiverDispatcher");

            public static NakedObject<BroadcastReceiver> mReceiver;
            public static NakedObject<Context> mContext;

            /**
             * Although the field is named mActivityThread, it is typed and returned as a Handler
             * by getHandlerFromDispatcher.
             */
            public static NakedObject<Handler> mActivityThread;

            public static class InnerReceiver {
                public static Class<?> ORG_CLASS = NakedUtils.nake(InnerReceiver.class, "android.app.LoadedApk$ReceiverDispatcher$InnerReceiver");

                public static NakedObject<WeakReference<Object>> mDispatcher;
            }

        }

    }

    public static class D {
        public static class HuaWei {
            /**
             * Optional Huawei-specific field of LoadedApk; bound only if present.
             */
            public static class C {
                /**
                 * This resolves the same LoadedApk class as G, but through tryNake and in its own
                 * holder, so its lookup stays apart from G's handles.
                 */
                public static Class<?> ORG_CLASS = NakedUtils.tryNake(C.class, "android.app.LoadedApk");

                public static NakedObject<Object> mReceiverResource;
            }
        }
    }
}
