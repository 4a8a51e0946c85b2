package com.seltatra.gaia.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityClientController;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.IApplicationThread;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.ClientTransactionItem;
import android.app.servertransaction.DestroyActivityItem;
import android.app.servertransaction.LaunchActivityItem;
import android.app.servertransaction.ResumeActivityItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.window.ActivityWindowInfo;

import com.seltatra.gaia.GaiaApplication;
import com.seltatra.gaia.client.GuestClientThread;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.invocation.InvocationStubManager;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.stub.GuestInitializerProvider;
import com.seltatra.gaia.client.stub.proxies.jobscheduler.JobSchedulerHook;
import com.seltatra.gaia.naked.victims.android.os.ServiceManagerN;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.server.GServiceProvider;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.SupervisorTest;
import com.seltatra.gaia.shortcut.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManagerNative;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of tests that run a clone's own code (src/test/java/com/example/guest) in the engine. The
 * test plays the OS's part in each process of the one JVM, and no more: it starts the supervisor's
 * providers, serves the system's activity managers as recorders, lets ServiceManager answer from
 * its cache (where hooks put their binders), makes a new process when the supervisor inits a stub
 * (GuestInitializerProvider answers), and starts the stub activities the system was asked for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GuestHarness.CachedServiceManager.class, GuestHarness.SystemActivityManager.class,
        GuestHarness.SystemActivityManagerNative.class, GuestHarness.SystemActivityTaskManager.class,
        GuestHarness.SystemActivityThread.class, GuestHarness.NoDebugger.class})
public abstract class GuestHarness {
    public static final String GUEST = "com.example.guest";
    private static GuestHarness current;

    protected final Application host = RuntimeEnvironment.getApplication();
    /** Each call the system's activity managers got: method name, then its arguments. */
    protected final List<Object[]> systemCalls = new ArrayList<>();
    /** The intents the system was asked to start (activities) or send, in order. */
    protected final List<Intent> systemIntents = new ArrayList<>();
    private final Map<Class<?>, IInterface> recorders = new HashMap<>();
    /** The system task of each activity the system started (a NEW_TASK start opens a task). */
    private final Map<IBinder, Integer> tasks = new HashMap<>();
    private int lastTask;
    /** The main thread's class loader, which a guest's LoadedApk replaces. */
    private final ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();

    @Before
    public void startSupervisor() throws Exception {
        current = this;
        new SupervisorTest().forgetServices();
        ServiceManagerN.G.sCache.get().clear();
        ShadowServiceManager.addBinderService(Context.ACTIVITY_SERVICE, IActivityManager.class,
                recorder(IActivityManager.class));
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager.class,
                recorder(IActivityTaskManager.class));
        ShadowServiceManager.addBinderService("package", IPackageManager.class, devicePackages());
        recorders.put(IActivityClientController.class, recorder(IActivityClientController.class));
        ActivityClient.setActivityClientController((IActivityClientController) recorders.get(IActivityClientController.class));
        ReflectionHelpers.setStaticField(ActivityThread.class, "sPackageManager", null);
        // The process's profiler, which its idle handler reads once an activity has resumed.
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mProfiler",
                ReflectionHelpers.callConstructor(Class.forName(ActivityThread.class.getName() + "$Profiler")));
        Robolectric.setupContentProvider(Gaia32bit64bitProvider.class, "com.app.hider.master.vault.dialer._gaia_32bit_64bit_provider");
        Robolectric.setupContentProvider(GServiceProvider.class, GServiceProvider.SERVICE_NAME);
        for (int vpid = 0; vpid < 4; vpid++) {
            Robolectric.setupContentProvider(StubProcess.class, "com.app.hider.master.vault.dialer.guest.p" + vpid);
        }
        dropClones();
    }

    /** The supervisor outlives a test: the clones a test leaves are dropped (uninstalled). */
    private static void dropClones() {
        for (String pkg : new String[]{GUEST, GUEST + "2"}) {
            if (AppManager.getInstance().getAppInfo(pkg, 0) != null) {
                AppManager.getInstance().uninstall(pkg);
            }
        }
    }

    /** Back to the host process the app starts as; the hooks' binders leave the cache. */
    @After
    public void backToHost() throws Exception {
        Thread.currentThread().setContextClassLoader(threadLoader);
        dropClones();
        resetProcessStatics();
        ClientEnvironment.get().init(host, host.getPackageName());
        ServiceManagerN.G.sCache.get().clear();
        ReflectionHelpers.setStaticField(ActivityThread.class, "sPackageManager", null);
        ActivityClient.setActivityClientController(null);
        ShadowServiceManager.reset();
        new SupervisorTest().forgetServices();
        current = null;
    }

    /** A system service that records each call and answers with the return type's default. */
    private <T extends IInterface> T recorder(Class<T> type) {
        Binder binder = new Binder();
        T service = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    for (int i = 1; i < call.length; i++) {
                        call[i] = args[i - 1];
                        if (args[i - 1] instanceof Intent) {
                            systemIntents.add((Intent) args[i - 1]);
                        } else if (args[i - 1] instanceof Intent[]) {
                            for (Intent intent : (Intent[]) args[i - 1]) {
                                systemIntents.add(intent);
                            }
                        }
                    }
                    systemCalls.add(call);
                    if (method.getName().equals("getTaskForActivity")) {
                        return tasks.containsKey(args[0]) ? tasks.get(args[0]) : 0;
                    }
                    Class<?> returned = method.getReturnType();
                    if (returned.isInterface() && IInterface.class.isAssignableFrom(returned)) {
                        return recorders.computeIfAbsent(returned, r -> recorder(r.asSubclass(IInterface.class)));
                    }
                    return defaultValue(method);
                }));
        binder.attachInterface(service, type.getName());
        return service;
    }

    /** The device's package service: what is installed on the device (Robolectric's package manager). */
    private IPackageManager devicePackages() {
        IPackageManager robolectric = (IPackageManager) ShadowActivityThread.getPackageManager();
        Binder binder = new Binder();
        IPackageManager service = (IPackageManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IPackageManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "getPackageInfo":
                            try {
                                return host.getPackageManager().getPackageInfo((String) args[0], (int) (long) args[1]);
                            } catch (PackageManager.NameNotFoundException e) {
                                return null;
                            }
                        default:
                            try {
                                return method.invoke(robolectric, args);
                            } catch (InvocationTargetException e) {
                                if (e.getCause() instanceof UnsupportedOperationException) {
                                    return defaultValue(method);
                                }
                                throw e.getCause();
                            }
                    }
                });
        binder.attachInterface(service, IPackageManager.class.getName());
        return service;
    }

    /** Puts the original app of the apk on the device, as the user had it before cloning. */
    protected void installOnDevice(String pkg, File apk) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.enabled = true;
        // Its resources are its apk's (Robolectric's would answer an installed package's empty).
        Resources resources = host.getPackageManager().getResourcesForApplication(info.applicationInfo);
        shadowOf(host.getPackageManager()).installPackage(info);
        ShadowPackageManager.resources.put(pkg, resources);
    }

    private static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        } else if (type == long.class) {
            return 0L;
        } else if (type.isPrimitive() && type != void.class) {
            return ReflectionHelpers.defaultValueForType(type.getName());
        }
        return null;
    }

    /** Links src/test/resources/{dir}/AndroidManifest.xml and res/ into an apk (a dummy classes.dex entry beside). */
    public static File apk(String dir) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), dir);
        out.mkdirs();
        File apk = new File(out, dir + ".apk");
        String manifest = new File(GuestHarness.class.getResource("/" + dir + "/AndroidManifest.xml").toURI()).getPath();
        File res = new File(new File(manifest).getParentFile(), "res");
        res.mkdirs(); // an app without resources has an empty res/
        run(out, "aapt", "package", "-f", "-M", manifest, "-S", res.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        java.nio.file.Files.write(new File(out, "classes.dex").toPath(), "dex\n035\0".getBytes("ISO-8859-1"));
        run(out, "aapt", "add", apk.getName(), "classes.dex");
        return apk;
    }

    private static void run(File dir, String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start().waitFor());
    }

    /**
     * The app of src/test/resources/{dir} (package pkg) is on the device and is cloned through the
     * app's AppManager ("app" service).
     */
    protected void install(String pkg, String dir) throws Exception {
        File apk = apk(dir);
        installOnDevice(pkg, apk);
        AppProceedInfo result = AppManager.getInstance().installPackage(apk.getPath(), 68);
        assertTrue(result.code + " " + result.msg, result.isSuccess());
    }

    /**
     * Opens the clone from the host, as the home does ("activity" service launchApp), then starts
     * the stub activity the system was asked for. Returns the launch's result code.
     */
    protected int launch(String pkg) {
        Intent launch = AppManager.getInstance().getLaunchIntent(pkg, 0);
        int before = systemIntents.size();
        int code = ActivityRecordManager.get().launchApp(launch, 0);
        idle();
        startStubs(before);
        return code;
    }

    /** Starts, as the system does, each activity of this app (stubs, chooser) it was asked for since index {@code from}. */
    protected void startStubs(int from) {
        for (int i = from; i < systemIntents.size(); i++) {
            Intent intent = systemIntents.get(i);
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(host.getPackageName())
                    && host.getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * The system launches (and resumes) an activity of this app in the process its manifest names
     * (a stub process ":pN" is made anew when another runs): a transaction to ApplicationThread.
     * Any other (the host's, the supervisor's) is started as Robolectric starts activities.
     */
    protected void startActivity(Intent intent) {
        ActivityInfo info;
        try {
            info = host.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String stub = host.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX;
        if (!info.processName.startsWith(stub)) {
            // An activity of the host or the supervisor: started as Robolectric starts one.
            try {
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
            return;
        } else if (ClientEnvironment.get().getVpidSource() != Integer.parseInt(info.processName.substring(stub.length()))) {
            newProcess(Integer.parseInt(info.processName.substring(stub.length())));
        }
        IBinder token = new Binder();
        tasks.put(token, (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? ++lastTask : lastTask);
        schedule(token, LaunchActivityItem.obtain(token, new Intent(intent), 0, info,
                new Configuration(), new Configuration(), 0, null, null, 0, null, null, null, null, null,
                false, null, null, null, null, false, null, null, new ActivityWindowInfo()),
                ResumeActivityItem.obtain(token, true, false));
        idle();
    }

    /** The system's transaction of these items for the activity (token), posted to the main looper. */
    private void schedule(IBinder token, ClientTransactionItem... items) {
        IApplicationThread appThread = ActivityThread.currentActivityThread().getApplicationThread();
        ClientTransaction transaction = ClientTransaction.obtain(appThread);
        for (ClientTransactionItem item : items) {
            transaction.addTransactionItem(item);
        }
        try {
            appThread.scheduleTransaction(transaction);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity finishes and the system destroys it (Robolectric's Activity.finish asks no system). */
    protected void finish(Activity activity) {
        activity.finish();
        schedule(activity.getActivityToken(), DestroyActivityItem.obtain(activity.getActivityToken(), true));
        idle();
    }

    /** Runs what the main looper has due. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The clone's activity resumed last in this (guest) process. */
    protected Activity currentActivity() {
        return GuestClientThread.getInstance().getCurrentActivity();
    }

    /** The clone's Application in this (guest) process. */
    protected Application guestApplication() {
        return GuestClientThread.getInstance().getApplication();
    }

    /**
     * The OS starts stub process ":p{vpid}": the per-process statics begin empty, and the process's
     * Application (GaiaApplication) sets up the engine and its hooks for that process name.
     */
    protected void newProcess(int vpid) {
        resetProcessStatics();
        String name = host.getPackageName() + ClientEnvironment.GUEST_PROCESS_PREFIX + vpid;
        Object bound = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
        ReflectionHelpers.setField(bound, "processName", name);
        // Its Instrumentation's own contexts are the process's (Robolectric's answers through overrides).
        Object instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        ReflectionHelpers.setField(instrumentation, "mInstrContext", host);
        ReflectionHelpers.setField(instrumentation, "mAppContext", host);
        ReflectionHelpers.callInstanceMethod(Application.class, new GaiaApplication(), "attach",
                ClassParameter.from(Context.class, host.getBaseContext()));
    }

    private void resetProcessStatics() throws IllegalStateException {
        ClientEnvironment.get().attachProcess(null, null, 0, -1);
        ReflectionHelpers.setStaticField(InvocationStubManager.class, "initialized", false);
        ReflectionHelpers.setStaticField(InvocationStubManager.class, "instance",
                ReflectionHelpers.callConstructor(InvocationStubManager.class));
        GuestClientThread guest = GuestClientThread.getInstance();
        ReflectionHelpers.setField(guest, "boundAppData", null);
        ReflectionHelpers.setField(guest, "application", null);
        ReflectionHelpers.setField(ReflectionHelpers.getField(guest, "bindGate"), "state", 0);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(JobSchedulerHook.class, "service"), "service", null);
        try {
            new SupervisorTest().forgetServices();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Object bound = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
        ReflectionHelpers.setField(bound, "processName", host.getPackageName());
    }

    /** A stub process's GuestInitializerProvider: the process is born when the supervisor first calls it. */
    public static class StubProcess extends GuestInitializerProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            int vpid = extras.getInt("GaiaKey@_vpid_");
            if (ClientEnvironment.get().getVpidSource() != vpid) {
                current.newProcess(vpid);
            }
            return super.call(method, arg, extras);
        }
    }

    /** ServiceManager answers from its cache first, as Android's does. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class CachedServiceManager extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            IBinder cached = ServiceManagerN.G.sCache.get().get(name);
            return cached != null ? cached : ShadowServiceManager.getService(name);
        }
    }

    /** The activity manager is the "activity" service (the one its hook replaces). */
    @Implements(ActivityManager.class)
    public static class SystemActivityManager extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            return IActivityManager.Stub.asInterface(ServiceManager.getService(Context.ACTIVITY_SERVICE));
        }
    }

    @Implements(value = android.app.ActivityManagerNative.class, isInAndroidSdk = false)
    public static class SystemActivityManagerNative extends ShadowActivityManagerNative {
        @Implementation
        public static IActivityManager getDefault() {
            return ActivityManager.getService();
        }
    }

    /** The package manager of a process is the "package" service (the one its hook replaces), kept once asked. */
    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class SystemActivityThread extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            Object pm = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
            IBinder service = ServiceManager.getService("package");
            if (service == null) {
                return ShadowActivityThread.getPackageManager();
            } else if (pm == null) {
                pm = IPackageManager.Stub.asInterface(service);
                ReflectionHelpers.setStaticField(ActivityThread.class, "sPackageManager", pm);
            }
            return pm;
        }
    }

    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class SystemActivityTaskManager extends ShadowActivityTaskManager {
        @Implementation
        protected static IActivityTaskManager getService() {
            return IActivityTaskManager.Stub.asInterface(ServiceManager.getService("activity_task"));
        }
    }

    /** No debugger listens: the process's name reaches none. */
    @Implements(className = "org.apache.harmony.dalvik.ddmc.DdmServer", isInAndroidSdk = false)
    public static class NoDebugger {
        @Implementation
        protected static void nativeSendChunk(int type, byte[] data, int offset, int length) {
        }
    }
}
