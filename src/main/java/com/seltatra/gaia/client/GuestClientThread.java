/*
 * Runs inside a guest process as the binder client that the host side calls into: it binds a guest
 * application into the running process on demand and replays remote requests on the main looper.
 * Incoming binder calls pack their arguments into small holder objects and hand them to
 * postMessage, and MainHandler dispatches them by their what code. Binding goes through
 * bindIfNeeded, where BindStateGate makes binder threads post the bind to the main thread and
 * block until it ends in success or failure. handleBindApplication prepares process name, caches,
 * LoadedApk, Application, content providers and onCreate in a fixed order. The resulting
 * Application and LoadedApk stay in fields that later handlers and getters read.
 */
package com.seltatra.gaia.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;

import com.seltatra.commons.utils.ThreadUtils;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.PackageFlags;
import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.invocation.InvocationStubManager;
import com.seltatra.gaia.client.invocation.ProceedListenerHolder;
import com.seltatra.gaia.client.hook.provider.ProviderHookFactory;
import com.seltatra.gaia.client.hook.activity.ActivityThreadHandlerHook;
import com.seltatra.gaia.client.hook.proxies.instrumentation.InstrumentationProxy;
import com.seltatra.gaia.client.init.ApplicationInitializer;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.client.ipc.DeviceIdentity;
import com.seltatra.gaia.client.natives.NativeMirror;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.gaia.naked.victims.android.app.ActivityThreadN;
import com.seltatra.gaia.naked.victims.android.app.ContextImplN;
import com.seltatra.gaia.naked.victims.android.app.LoadedApkN;
import com.seltatra.gaia.naked.victims.android.content.BroadcastReceiverN;
import com.seltatra.gaia.naked.victims.android.content.ContentProviderClientN;
import com.seltatra.gaia.naked.victims.android.content.ContentProviderHolderN;
import com.seltatra.gaia.naked.victims.android.ddm.DdmHandleAppNameN;
import com.seltatra.gaia.naked.victims.android.os.BuildN;
import com.seltatra.gaia.naked.victims.android.os.MessageN;
import com.seltatra.gaia.naked.victims.android.os.ProcessN;
import com.seltatra.gaia.naked.victims.android.providers.SettingsN;
import com.seltatra.gaia.naked.victims.android.renderscript.RenderScriptCacheDirN;
import com.seltatra.gaia.naked.victims.android.view.HardwareRendererN;
import com.seltatra.gaia.naked.victims.android.view.RenderScriptN;
import com.seltatra.gaia.naked.victims.android.view.ThreadedRendererN;
import com.seltatra.gaia.naked.victims.com.android.internal.content.ReferrerIntentN;
import com.seltatra.gaia.os.AppPathProvider;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.remote.PendingResultData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton stub for the guest-client binder interface; getInstance hands out the one eagerly
 * created instance.
 */
@SuppressWarnings("unused,NullableProblems")
public final class GuestClientThread extends IGuestClient.Stub {

    private static final String TAG = LogTags.tag(GuestClientThread.class);

    @SuppressLint("StaticFieldLeak")
    private static final GuestClientThread INSTANCE = new GuestClientThread();

    /**
     * Receives every message from postMessage; handleMessage always runs on the main looper.
     */
    private final MainHandler mainHandler = new MainHandler();

    /**
     * Stays -1 until handleBindApplication records the id of the thread it runs on.
     */
    private long mainThreadId = -1L;

    /**
     * Null until handleBindApplication builds it; getLoadedApk and getClassLoader dereference it,
     * so neither may be called before a bind.
     */
    private BoundAppData boundAppData;
    /**
     * Set from makeApplication and possibly replaced by mInitialApplication after onCreate;
     * handleReceiver reads its base context.
     */
    private Application application;

    private HashSet<String> trackedPackages = new HashSet<String>();
    /**
     * Coordinates the bind between the main thread and binder threads; see BindStateGate for the
     * state rules.
     */
    private BindStateGate bindGate =  new BindStateGate();

    public static GuestClientThread getInstance() {
        return INSTANCE;
    }

    @Override
    public IBinder getApplicationThread() {
        // Reads the application thread binder through a reflective accessor on the main thread
        // object that ClientEnvironment holds.
        return ActivityThreadN.G.getApplicationThread.call(ClientEnvironment.get().getMainThread());
    }

    public Application getApplication() {
        return application;
    }

    public Activity getCurrentActivity(){
        // Taken from the instrumentation proxy; showInstallDialog reads the current activity from
        // ClientEnvironment instead.
        return InstrumentationProxy.get().getCurrentActivity();
    }

    public long getMainThreadId() {
        return mainThreadId;
    }
    public Object getLoadedApk(){
        // Throws NullPointerException before the first bind, because boundAppData is still null
        // then.
        return boundAppData.loadedApk;
    }


    public ClassLoader getClassLoader() {
        // Class loader of the guest LoadedApk, so it carries the same before-bind precondition as
        // getLoadedApk.
        return LoadedApkN.Util.getClassLoader(getLoadedApk());
    }

    /**
     * Sets the process's argv[0] and the debugger-visible app name; from API 17 the DDM call takes
     * an extra int argument, passed as 0, and older levels use the one-argument form.
     */
    private void setProcessName(String processName, ApplicationInfo appInfo) {
        ProcessN.G.setArgV0.call(processName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DdmHandleAppNameN.J17.setAppName.call(processName, 0);
        } else {
            DdmHandleAppNameN._J16.setAppName.call(processName);
        }
    }

    /**
     * On the main thread the bind runs inline, because posting to the main handler and then
     * blocking there would wait on itself forever. Other threads either return at once if already
     * bound or the package is skipped, or wait on the gate. When no bind has started, they first
     * mark it started (closing the gate) and post the bind to the main thread, so binding always
     * runs on the main looper.
     */
    public void bindIfNeeded(final String pkgName, final String processName) {

        if (ThreadUtils.isMainThread()) {
            ensureBoundMain(pkgName, processName);
        } else {
            // Skipped packages are never bound, and the caller continues without waiting.
            if (bindGate.isBound() || LogTags.isSkippedPackage(pkgName)) {
                return;
            } else if (bindGate.isBinding()) {
                // Another thread already started the bind, so block until markBound or markIdle
                // opens the gate.
                bindGate.awaitBinding();
            } else {
                // Marking before posting means a thread arriving next sees the binding state and
                // waits instead of posting a second bind.
                bindGate.markBinding();
                ClientEnvironment.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ensureBoundMain(pkgName, processName);
                    }
                });
                // If bindGuest rejects the request, markIdle opens the gate and this returns with
                // nothing bound; if handleBindApplication throws, markBound in its finally block
                // still opens it.
                bindGate.awaitBinding();
            }
        }
    }

    /**
     * Runs the bind on the main thread and reports whether it happened. Returns true at once when
     * already bound or when the package is skipped, and false when bindGuest returns a negative
     * value. Otherwise it attaches the process identity to ClientEnvironment, runs
     * handleBindApplication, and marks the gate bound even when that throws. The Throwable is
     * logged and rethrown to the caller.
     */
    private boolean ensureBoundMain(String pkgName, String processName) {

        if (bindGate.isBound()) {
            return true;
        }

        if (LogTags.isSkippedPackage(pkgName)) {
            return true;
        }

        // Closes the gate here as well, because a caller already on the main thread reaches this
        // without the markBinding in bindIfNeeded.
        bindGate.markBinding();

        Logger.info(TAG, "ensureBoundMain for pkgName(%s) and processName(%s)", pkgName, processName);

        // The virtual user id and the pid mapped by toVpid go both to bindGuest and to
        // attachProcess.
        final int vuserId = ClientEnvironment.get().getVuserId();
        final int callingPid = ClientEnvironment.toVpid(ClientEnvironment.get().getVpidSource());

        final Bundle guestBoundData = new Bundle();

        // Keys and values identify this client to bindGuest. A negative result aborts binding with
        // false, before any app state is set, and releases the threads waiting on the gate.
        BundleCompat.putBinder(guestBoundData, "GaiaKey@_guest_client_", asBinder());
        guestBoundData.putInt("GaiaKey@_pid_", ClientEnvironment.get().getPid());
        guestBoundData.putBoolean("GaiaKey@_guest_process_changed_", false);
        guestBoundData.putString("GaiaKey@_process_name_", processName);
        guestBoundData.putString("GaiaKey@_package_name_", pkgName);
        guestBoundData.putInt("GaiaKey@_vpid_", callingPid);
        guestBoundData.putInt("GaiaKey@_vuser_id_", vuserId);

        int result = ActivityRecordManager.get().bindGuest(guestBoundData);

        if (result < 0) {
            bindGate.markIdle();
            return false;
        }

        // Looked up only after bindGuest succeeds; its uid is combined with the virtual user id
        // into the vuid, so a null result here throws NullPointerException.
        ApplicationInfo info = ActivityResolver.get().getApplicationInfo(
                pkgName, 0, vuserId);

        int vuid = GaiaUserHandle.getVuid(vuserId, info.uid);

        // Runs before handleBindApplication, which reads the vuid, user id, package name and
        // process name from ClientEnvironment.
        ClientEnvironment.get().attachProcess(pkgName, processName, vuid, callingPid);
        try {
            handleBindApplication();
        } catch (Throwable e) {
            Logger.error(TAG, "failed to handleBindApplication: " + e.getMessage(), e);
            // The same Throwable is rethrown after logging; the finally block runs first and
            // releases any waiting threads.
            throw e;
        } finally {
            bindGate.markBound();
        }

        return true;
    }

    /**
     * Turns the bare process into the guest app on the main thread, in an order later steps depend
     * on. Providers and settings caches come first, then native hooks and device identity, the
     * bind data, disk caches, the LoadedApk, mBoundApplication, the Application itself, providers,
     * onCreate and finally doneGuestBinding. When the package has no GuestAppInfo the process
     * ends. A null Application throws IllegalStateException. Failures in onCreate are rethrown
     * unless the proxy's onException accepts them.
     */
    private void handleBindApplication() {

        final int uid = ClientEnvironment.get().getVuid();
        final int userId = ClientEnvironment.get().getUserId();
        final String packageName = ClientEnvironment.get().getPackageName();
        final String processName = ClientEnvironment.get().getProcessName();
        final Object mainThread = ClientEnvironment.get().getMainThread();

        // ensureBoundMain only runs on the main thread, so this records the main thread's id.
        mainThreadId = Thread.currentThread().getId();

        ClientEnvironment.get().prepareBindApplication();

        try {
            // Failures are only logged and binding continues, leaving any provider record that was
            // not wrapped as it was.
            fixInstalledProviders();
        } catch (Throwable e) {
            Logger.error(TAG, "handleBindApplication fixInstalledProviders error", e);
        }

        // Cleared before the guest Application exists; it is set to the new Application after
        // makeApplication and read back after onCreate.
        ActivityThreadN.G.mInitialApplication.set(ClientEnvironment.get().getMainThread(), null);
        GuestAppInfo appInfo = AppManager.getInstance().getAppInfo(packageName, 0);

        // Without app info, a stack trace is logged and the process ends; System.exit follows
        // killProcess, so nothing below runs for a missing app.
        if (appInfo == null) {
            Logger.warn(TAG, "App not exist: %s", Log.getStackTraceString(new Throwable()));
            android.os.Process.killProcess(0);
            System.exit(0);
        }
        // The guest app's primary ABI is passed to the native setup, which runs before the
        // LoadedApk and Application are created.
        NativeMirror.init(appInfo.primaryAbi);
        NativeMirror.startAndroidVmNativeMethodHooker();
        DeviceIdentity.get().init();
        // Build.SERIAL is overwritten with the serial DeviceIdentity reports after its init call.
        BuildN.G.SERIAL.set(DeviceIdentity.get().getSerial());

        // boundAppData is filled here before fixBoundApp copies its fields into the main thread's
        // mBoundApplication record.
        boundAppData = new BoundAppData();
        boundAppData.appInfo = ActivityResolver.get().getApplicationInfo(packageName, 0, userId);
        boundAppData.processName = processName;
        // Providers are queried for this process name and vuid with GET_META_DATA, so the infos
        // passed to installContentProviders include their meta-data.
        boundAppData.providers = ActivityResolver.get().queryContentProviders(processName, uid, PackageManager.GET_META_DATA);

        Logger.info(TAG, "AppBindData: " + boundAppData);

        // The ApplicationInfo goes through AppPathProvider.fixApplicationInfo before it is used
        // for the data dir and the LoadedApk.
        AppPathProvider.fixApplicationInfo(boundAppData.appInfo, ClientEnvironment.get().getUserId());
        setProcessName(ClientEnvironment.get().getProcessName(), boundAppData.appInfo);

        int targetSdkVersion = boundAppData.appInfo.targetSdkVersion;
        Logger.debug(TAG, "targetSdkVersion: " + targetSdkVersion);
        // Apps targeting below API 9 get a thread policy copied from the current one with network
        // access permitted.
        if (targetSdkVersion < Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(
                    StrictMode.getThreadPolicy()).permitNetwork().build());
        }
        // On API 21 and later hosts, apps targeting below 21 have their target level handed to
        // Message.updateCheckRecycle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            MessageN.L21.updateCheckRecycle.call(targetSdkVersion);
        }
        NativeMirror.initInstalledAppInfoBuffer();
        Logger.debug(TAG, "handleBindApplication after initInstalledAppInfoBuffer");
        // create the LoadedApk of the guest app
        Object loadedApk = ActivityThreadN.Util.instanceLoadedApk(mainThread, boundAppData.appInfo);
        Logger.verbose(TAG, "handleBindApplication after instance loadedApk: %s", loadedApk);

        // disk cache (namely cache dir) initialization for Graphics & RenderScript
        String dataDir = boundAppData.appInfo.dataDir;
        // Temporary files go under the app's data dir; for a dataDir of /d/app, java.io.tmpdir
        // becomes /d/app/cache.
        System.setProperty("java.io.tmpdir", new File(dataDir, "cache").getAbsolutePath());

        File codeCacheDir;
        // From API 23 the render and RenderScript caches use code_cache; earlier levels share the
        // cache dir with tmpdir. A failed ensureDirectory is only logged, and the setup calls
        // below still get the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            codeCacheDir = new File(dataDir, "code_cache");
        } else {
            codeCacheDir = new File(dataDir, "cache");
        }
        try {
            FileUtils.ensureDirectory(codeCacheDir);
        } catch (IOException e) {
            Logger.error(TAG, "prepare codeCacheDir failed: " + e.getMessage(), e);
        }
        // Below API 24 the hardware renderer hook is used, from 24 the threaded one; each
        // reflective method is null-checked and skipped when it did not resolve.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // set up render disk cache
            if (HardwareRendererN.G.setupDiskCache != null) {
                HardwareRendererN.G.setupDiskCache.call(codeCacheDir);
            }
        } else {
            if (ThreadedRendererN.G.setupDiskCache != null) {
                ThreadedRendererN.G.setupDiskCache.call(codeCacheDir);
            }
        }
        // set up RenderScript cache dir
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (RenderScriptCacheDirN.G.setupDiskCache != null) {
                RenderScriptCacheDirN.G.setupDiskCache.call(codeCacheDir);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (RenderScriptN.G.setupDiskCache != null) {
                RenderScriptN.G.setupDiskCache.call(codeCacheDir);
            }
        }
        Logger.debug(TAG, "handleBindApplication after init disk cache");

        // set application info
        Object data = fixBoundApp(boundAppData);
        Logger.debug(TAG, "handleBindApplication after fixBoundApp");
        boundAppData.loadedApk = loadedApk;
        ActivityThreadN.G.AppBindData.info.set(data, loadedApk);
        // hook instrumentation
        InvocationStubManager.getInstance().rehook(InstrumentationProxy.class);

        // init application
        Logger.warn(TAG, "handleBindApplication before makeApplication: ",
                LoadedApkN.G.mApplicationInfo.get(boundAppData.loadedApk));

        // A null result aborts binding with IllegalStateException naming the package;
        // ensureBoundMain still marks the gate bound.
        application = LoadedApkN.G.makeApplication.call(boundAppData.loadedApk, false, null);
        if (application == null) {
            throw new IllegalStateException("makeApplication return null : " + packageName);
        }
        Logger.verbose(TAG, "handleBindApplication after makeApplication: %s", application);
        Logger.verbose(TAG, "mAllApplications: %s",
                ActivityThreadN.Util.getmAllApplications(mainThread));

        // hook handler callback
        InvocationStubManager.getInstance().rehook(ActivityThreadHandlerHook.class);

        // set mInitialApplication
        ActivityThreadN.G.mInitialApplication.set(mainThread, application);

        // ApplicationInitializer runs before the Application is registered with ClientEnvironment.
        ApplicationInitializer.init(application);
        ClientEnvironment.get().setGuestApplication(application);

        // Below API 23 the main thread's context class loader is switched to the guest
        // Application's loader.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.verbose(TAG, "handleBindApplication mainThread.classLoader: %s",
                    Thread.currentThread().getContextClassLoader());
            Logger.verbose(TAG, "handleBindApplication set classLoader: %s", application.getClassLoader());
            Thread.currentThread().setContextClassLoader(application.getClassLoader());
        }
        // WeChat recovery process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only the process with exactly this name gets the recovery context, and only from API
            // 24.
            if ("com.tencent.mm:recovery".equals(processName)) {
                injectRecoveryContext(application);
            }
        }
        Logger.debug(TAG, "handleBindApplication  after fix WeChat");

        // install providers
        if (boundAppData.providers != null) {
            installContentProviders(application, boundAppData.providers);
        }
        Logger.debug(TAG, "handleBindApplication  after install provider");

        // The optional listener sees the Application before onCreate and again after it, on the
        // success path and when onException accepts a failure.
        if (ProceedListenerHolder.getInstance().getListener() != null) {
            ProceedListenerHolder.getInstance().getListener().beforeApplicationCreate(application);
        }
        Logger.debug(TAG, "handleBindApplication  after beforeApplicationCreate");
        // call mInstrumentation.callApplicationOnCreate
        try {
            Logger.info(TAG, "mInitialApplication.class: %s", application.getClass().getCanonicalName());
            // Both hooks are installed again after onCreate returns. If mInitialApplication was
            // changed during onCreate, that value becomes the field used from here on, including
            // by handleReceiver.
            InstrumentationProxy.get().callApplicationOnCreate(application);
            InvocationStubManager.getInstance().rehook(ActivityThreadHandlerHook.class);
            InvocationStubManager.getInstance().rehook(InstrumentationProxy.class);

            Application initialApp = ActivityThreadN.G.mInitialApplication.get(mainThread);
            if (initialApp != null) {
                application = initialApp;
            }
        } catch (Exception e) {
            // onException decides: true swallows the failure and binding continues; false wraps it
            // in a RuntimeException naming the Application class.
            if (!InstrumentationProxy.get().onException(application, e)) {
                throw new RuntimeException(
                        "Unable to create application " + application.getClass().getName()
                                + ": " +  e.toString(), e);
            }
        }
        Logger.debug(TAG, "handleBindApplication  after callinstrument proxy");
        if (ProceedListenerHolder.getInstance().getListener() != null) {
            ProceedListenerHolder.getInstance().getListener().afterApplicationCreate(application);
        }
        // finish guest binding
        ActivityRecordManager.get().doneGuestBinding();
        Logger.debug(TAG, "handleBindApplication  after doneGuestBinding ");

        Logger.debug(TAG, "handleBindApplication  done ");
    }

    /**
     * Fills the public static context field of the named class with the Application's base
     * context, only while that field is still null. The class is loaded through the guest loader,
     * so this needs the Application to exist. getField only finds public fields. Any failure is
     * logged and not thrown.
     */
    private void injectRecoveryContext(Application application) {
        try {
            Class<?> clazz = application.getClassLoader()
                    .loadClass("com.tencent.recovery.Recovery");
            Field contextField = clazz.getField("context");

            contextField.setAccessible(true);

            if (contextField.get(null) != null) {
                return;
            }
            contextField.set(null, application.getBaseContext());

        } catch (Throwable e) {
            Logger.error(TAG, "createPackageContext failed for pkg("
                    + ClientEnvironment.get().getPackageName() +  "): " + e.getMessage(), e);
        }
    }

    /**
     * Builds a context for another package with its code included and security checks ignored; a
     * missing package is reported through onRemoteException and then becomes a RuntimeException
     * with no message.
     */
    private Context createPackageContext(String pkgName) {
        try {
            return ClientEnvironment.get().getContext().createPackageContext(
                    pkgName,
                    Context.CONTEXT_INCLUDE_CODE
                            | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ClientEnvironment.onRemoteException(new RemoteException());
            throw new RuntimeException();
        }
    }

    /**
     * Writes appInfo, process name, providers and an instrumentation component naming the base
     * Instrumentation class into the main thread's mBoundApplication record, so reads of that
     * record return the guest values; returns the record for the caller to fill in its info field.
     */
    private Object fixBoundApp(BoundAppData data) {
        Object mainThread = ClientEnvironment.get().getMainThread();
        Object boundApp = ActivityThreadN.G.mBoundApplication.get(mainThread);

        ActivityThreadN.G.AppBindData.appInfo.set(boundApp, data.appInfo);
        ActivityThreadN.G.AppBindData.processName.set(boundApp, data.processName);
        ActivityThreadN.G.AppBindData.instrumentationName.set(
                boundApp,
                new ComponentName(data.appInfo.packageName, Instrumentation.class.getName()));
        ActivityThreadN.G.AppBindData.providers.set(boundApp, data.providers);

        return boundApp;
    }

    /**
     * Holds ProviderInfo.name values, the provider class names, not authorities; added by
     * installContentProviders and checked by ensureProviderInstalled so a name is installed at
     * most once.
     */
    private Set<String> installedProviderAuthorities = new HashSet<String>();
    /**
     * Installs each provider through the main thread's installProvider with a null holder. The
     * calling identity is cleared for the whole loop and restored in finally. A provider that
     * throws is logged and skipped and is not recorded, so a later ensureProviderInstalled tries
     * it again.
     */
    private void installContentProviders(Context context, List<ProviderInfo> providers) {

        long identity = Binder.clearCallingIdentity();

        Object mainThread = ClientEnvironment.get().getMainThread();
        try {
            for (ProviderInfo provider : providers) {
                try {
                    Logger.verbose(TAG, "installContentProviders install provider in process(%s): %s",
                            ClientEnvironment.get().getProcessName(), provider);

                    ActivityThreadN.Util.installProvider(mainThread, context, provider, null);
                    installedProviderAuthorities.add(provider.name);
                } catch (Throwable th) {
                    Logger.warn(TAG, th);
                }
            }
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }
    /**
     * Installs one provider with the application context unless its name is already recorded; it
     * reuses installContentProviders by wrapping the info in a one-element list.
     */
    private void ensureProviderInstalled(ProviderInfo info) {

        if (installedProviderAuthorities.contains(info.name)) {
            return;
        }
        Logger.warn(TAG, "ensureProviderInstalled install provider: ", info);

        List<ProviderInfo> infos = new ArrayList<ProviderInfo>();
        infos.add(info);
        Context context = ClientEnvironment.get().getContext().getApplicationContext();
        installContentProviders(context, infos);
    }

    /**
     * Wraps providers already in the main thread's provider map with ProviderHookFactory proxies,
     * except those whose authority starts with the host prefix. With prefix "p.", an entry for
     * "p.stub" is left alone and one for "settings" is wrapped. Settings caches are cleared first.
     * From API 16 both the record's provider and its holder's provider are replaced, and records
     * without a holder are skipped. Earlier levels use the record name and skip null providers.
     */
    private void fixInstalledProviders() {

        clearSettingsCaches();

        String authPrefix = LogTags.getAuthorityPrefix();
        Logger.info(TAG, "fixInstalledProviders start authPrefix(%s)", authPrefix);


        Collection<?> collections = ActivityThreadN.G.mProviderMap.get(
                ClientEnvironment.get().getMainThread()).values();
        for (Object providerClientRecord : collections) {

            if (SdkCompat.isJellyBeanOrAbove()) {
                IInterface provider = ActivityThreadN.J16.ProviderClientRecord.mProvider
                        .get(providerClientRecord);
                Object holder = ActivityThreadN.J16.ProviderClientRecord.mHolder
                        .get(providerClientRecord);
                if (holder == null) {
                    continue;
                }
                Logger.verbose(TAG, "fixInstalledProvider do with holder: %s", holder);
                ProviderInfo info = ContentProviderHolderN.Util.getInfo(holder);
                Logger.debug(TAG, "fixInstalledProviders: >=JB fix provider authority:" + info.authority);
                if (!info.authority.startsWith(authPrefix)) {
                    Logger.debug(TAG, "fixInstalledProviders: dofix authority:" + info.authority);
                    IInterface newProvider = ProviderHookFactory.createProxy(true, info.authority, provider);
                    ActivityThreadN.J16.ProviderClientRecord.mProvider.set(
                            providerClientRecord, newProvider);

                    ContentProviderHolderN.Util.setProvider(holder, newProvider);
                }
            } else {
                String name = ActivityThreadN.G.ProviderClientRecord.mName
                        .get(providerClientRecord);
                Logger.debug(TAG, "fixInstalledProviders: OTHER fix provider authority:" + name);
                IInterface provider = ActivityThreadN.G.ProviderClientRecord.mProvider
                        .get(providerClientRecord);
                if (provider != null && !name.startsWith(authPrefix)) {
                    Logger.debug(TAG, "fixInstalledProviders: dofix authority:" + name);
                    IInterface newProvider = ProviderHookFactory.createProxy(true, name, provider);
                    ActivityThreadN.G.ProviderClientRecord.mProvider.set(providerClientRecord, newProvider);
                }
            }
        }
        Logger.debug(TAG, "fixInstalledProviders: over");
    }

    /**
     * Nulls the provider cached in each Settings NameValueCache: System, Secure and, from API 17
     * when the Global class resolved, Global. Both lookups are null-checked, so a cache that is
     * not there is skipped.
     */
    private void clearSettingsCaches() {

        Object System_sNameValueCache = SettingsN.G.System.sNameValueCache.get();
        if (System_sNameValueCache != null) {
            clearNameValueCache(System_sNameValueCache);
        }

        Object Secure_sNameValueCache = SettingsN.G.Secure.sNameValueCache.get();
        if (Secure_sNameValueCache != null) {
            clearNameValueCache(Secure_sNameValueCache);
        }

        // Global exists from Jelly Bean MR1 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && SettingsN.G.Global.ORG_CLASS != null) {
            Object Global_sNameValueCache = SettingsN.G.Global.sNameValueCache.get();
            if (Global_sNameValueCache != null) {
                clearNameValueCache(Global_sNameValueCache);
            }
        }
    }

    /**
     * From API 26 the provider sits in a holder object whose provider field is nulled, if a holder
     * exists; earlier levels hold the provider directly in the cache.
     */
    private static void clearNameValueCache(Object nameValueCache) {

        if (SdkCompat.isOreoOrAbove()) {
            Object mProviderHolder = SettingsN.G.NameValueCacheOreo.mProviderHolder.get(nameValueCache);
            if (mProviderHolder != null)
                SettingsN.G.ContentProviderHolder.mContentProvider.set(mProviderHolder, null);
        } else {
            SettingsN.G.NameValueCache.mContentProvider.set(nameValueCache, null);
        }

    }

    /**
     * Binder entry that only packs its arguments and posts them; the new-intent delivery runs
     * later on the main looper.
     */
    @Override
    public void performNewIntent(String creator, IBinder token, Intent intent) {
        Logger.warn(TAG, "performNewIntent: HAHA", intent);

        NewIntentMessage message = new NewIntentMessage();
        message.creator = creator;
        message.token = token;
        message.intent = intent;

        postMessage(MSG_NEW_INTENT, message);
    }

    @Override
    public void unbindFinished(IBinder token) {
        // Forwarded directly on the calling binder thread, unlike the scheduling calls below,
        // which are posted.
        ActivityRecordManager.get().unbindFinished(token);
    }

    @Override
    public void scheduleBindService(IBinder token, ServiceInfo info) {

        ServiceInfoMessage message = new ServiceInfoMessage();
        message.token = token;
        message.serviceInfo = info;

        postMessage(MSG_BIND_SERVICE, message);
    }

    @Override
    public void scheduleStartService(IBinder token, ServiceInfo info, int startId, int flags, Intent args) {

        ServiceStartMessage message = new ServiceStartMessage();
        message.token = token;
        message.serviceInfo = info;
        message.startId = startId;
        message.flags = flags;
        message.intent = args;

        postMessage(MSG_START_SERVICE, message);
    }

    @Override
    public void scheduleRebindService(IBinder token, Intent intent, boolean rebind) {
        ServiceIntentMessage message = new ServiceIntentMessage();
        message.token = token;
        message.intent = intent;
        message.rebind = rebind;

        postMessage(MSG_REBIND_SERVICE, message);
    }

    @Override
    public void scheduleUnbindService(IBinder token, Intent intent) {
        ServiceIntentMessage message = new ServiceIntentMessage();
        message.token = token;
        message.intent = intent;

        postMessage(MSG_UNBIND_SERVICE, message);
    }

    @Override
    public void binderDied(IBinder token) {
        postMessage(MSG_BINDER_DIED, token);
    }

    @Override
    public void performReceiver(String processName, ComponentName component,
                                Intent intent, PendingResultData result) {

        Logger.warn(TAG, "performReceiver: HAHA", intent);

        ReceiverMessage message = new ReceiverMessage();
        message.pendingResult = result;
        message.intent = intent;
        message.component = component;
        message.processName = processName;

        postMessage(MSG_RECEIVER, message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions) {

    }

    /**
     * Runs on a binder thread: it binds first, blocking until the main thread finishes, then
     * acquires the provider by its first authority through the guest context's resolver. It takes
     * the raw provider interface out of the client, releases the client and returns that
     * provider's binder, or null when no client or provider was obtained. Acquisition errors are
     * logged and also yield null.
     */
    @Override
    public IBinder acquireProviderBinder(ProviderInfo providerInfo) {
        Logger.info(TAG, "acquireProviderBinder pkgName(%s) processName(%s)",
                providerInfo.packageName, providerInfo.processName);
        bindIfNeeded(providerInfo.packageName, providerInfo.processName);

        Logger.info(TAG, "acquireProviderBinder() authority: %s", providerInfo.authority);
        // Authorities are separated by semicolons: "a;b" gives "a". ";" splits into an empty
        // array, so the whole string ";" is used instead.
        String[] authorities = providerInfo.authority.split(";");
        String authority = authorities.length == 0 ? providerInfo.authority : authorities[0];
        ContentResolver resolver = ClientEnvironment.get().getContext().getContentResolver();

        ContentProviderClient client = null;
        try {
            // From API 16 an unstable client is acquired; earlier levels only have the regular
            // one.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                client = resolver.acquireUnstableContentProviderClient(authority);
            } else {
                client = resolver.acquireContentProviderClient(authority);
            }
        } catch (Throwable th) {
            Logger.warn(TAG, th);
        }
        IInterface provider = null;
        if (client != null) {
            // The interface is read from the client before release, and only the interface is
            // returned.
            provider = ContentProviderClientN.G.mContentProvider.get(client);
            client.release();
        } else {
            Logger.debug(TAG, "acquireProviderBinder() client NULL");
        }

        IBinder vProvider = provider == null? null : provider.asBinder();
        Logger.debug(TAG, "acquireProviderBinder() return " + vProvider);
        return vProvider;
    }

    @Override
    public String getStatus() {
        return "Developing";
    }

    @Override
    public void handleInternalIntent(Intent intent) {

        // A missing opType defaults to 0; only 1 is handled, by posting an internal-op message,
        // and every other value is only logged.
        int op = intent.getIntExtra("opType", 0);
        switch(op) {
            case 1: {
                dispatchOpIntent(intent);
                break;
            }
            default: {
                Logger.debug(TAG, "handleInternalIntent with unknown op intent: %s", intent);
                break;
            }

        }

    }

    /**
     * Searches only the fields declared on this class, not inherited ones, logging each one;
     * returns null when no name matches.
     */
    private Field findDeclaredField(Class<?> clazz, String fieldName) {
        for (Field field : clazz.getDeclaredFields()) {
            Logger.debug(TAG, "filed=>" + field.getType().toString() + "---" + field.getName());
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Message what codes grouped by kind; MainHandler switches on them and drops codes it does not
     * list.
     */
    private static final int MSG_NEW_INTENT                        = 10;
    private static final int MSG_BIND_SERVICE                      = 20;
    private static final int MSG_START_SERVICE                     = 21;
    private static final int MSG_UNBIND_SERVICE                    = 22;
    private static final int MSG_REBIND_SERVICE                    = 23;
    private static final int MSG_BINDER_DIED                       = 24;

    private static final int MSG_RECEIVER                          = 30;
    private static final int MSG_INTERNAL_OP                       = 100;

    /**
     * Message.obtain takes a message from the pool; sendMessage queues it on the main looper, so
     * the handlers run one at a time in posting order.
     */
    private void postMessage(int what, Object object) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;

        mainHandler.sendMessage(message);
    }

    /**
     * Holds what handleBindApplication gathers; toString is for logging and reports the provider
     * list by size, 0 when null.
     */
    private final class BoundAppData {

        String processName;
        ApplicationInfo appInfo;
        Object loadedApk;
        List<ProviderInfo> providers;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("(");

            PackageFlags.appendValue(sb, "processName", processName);
            PackageFlags.appendObject(sb, "appInfo", appInfo);
            PackageFlags.appendObject(sb, "info", loadedApk);
            PackageFlags.appendValue(sb, "providers.size", providers == null ? 0 : providers.size());

            PackageFlags.finish(sb);
            return sb.append(")").toString();
        }
    }

    private final class NewIntentMessage {
        String creator;
        IBinder token;
        Intent intent;
    }

    /**
     * Runs on the main looper for MSG_NEW_INTENT and does not call bindIfNeeded.
     */
    private void performNewIntent(NewIntentMessage message) {
        Intent intent;

        // From Lollipop MR1 on, the intent is wrapped in a ReferrerIntent, with the creator as its
        // second constructor argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            intent = ReferrerIntentN.G.ctor.newInstance(message.intent, message.creator);
        } else {
            intent = message.intent;
        }
        // Whichever performNewIntents variant resolved on this platform is used. The second
        // takes an extra boolean, passed as true. Where neither exists, the activity's record is
        // handed to handleNewIntent.
        if (ActivityThreadN.C.performNewIntents != null) {
            ActivityThreadN.C.performNewIntents.call(ClientEnvironment.get().getMainThread(),
                    message.token, Collections.singletonList(intent));
        } else if (ActivityThreadN.N24.performNewIntents != null) {
            ActivityThreadN.N24.performNewIntents.call(ClientEnvironment.get().getMainThread(),
                    message.token, Collections.singletonList(intent), true);
        } else {
            Object mainThread = ClientEnvironment.get().getMainThread();
            // getActivityClient maps the token to the activity's client record, which
            // handleNewIntent takes with the one-element intent list.
            ActivityThreadN.S31.handleNewIntent.call(mainThread,
                    ActivityThreadN.S31.getActivityClient.call(mainThread, message.token),
                    Collections.singletonList(intent));
        }

    }

    private final class ServiceInfoMessage {
        IBinder token;
        ServiceInfo serviceInfo;
    }

    /**
     * On the main looper bindIfNeeded binds inline, so the service is handled only after the
     * Application exists or the bind was refused.
     */
    private void handleBindService(ServiceInfoMessage message) {
        bindIfNeeded(message.serviceInfo.packageName,
                message.serviceInfo.processName);

        ActivityRecordManager.get().handleBindService(message.token, message.serviceInfo);
    }

    private final class ServiceStartMessage {
        IBinder token;
        ServiceInfo serviceInfo;
        int startId;
        int flags;
        Intent intent;
    }

    private void handleStartService(ServiceStartMessage message) {
        ActivityRecordManager.get().handleStartService(message.token, message.serviceInfo,
                message.startId, message.flags, message.intent);
    }

    private final class ServiceIntentMessage {
        IBinder token;
        Intent intent;
        boolean rebind;
    }

    private void handleUnbindService(ServiceIntentMessage message) {
        ActivityRecordManager.get().handleUnbindService(message.token, message.intent);
    }

    private void handleRebindService(ServiceIntentMessage message) {
        ActivityRecordManager.get().handleRebindService(message.token, message.intent, message.rebind);
    }

    private void handleBinderDied(IBinder token) {
        ActivityRecordManager.get().handleBinderDied(token);
    }

    private final class ReceiverMessage {
        PendingResultData pendingResult;
        Intent intent;
        ComponentName component;
        String processName;
    }

    /**
     * Binds if needed, then creates a fresh receiver from the component class through the guest
     * base context's loader and calls onReceive with a receiver-restricted context. If application
     * is still null the NullPointerException is caught and logged like any other failure. The
     * pending result is finished here when no receiver was created or the receiver still holds it;
     * when onReceive called goAsync the receiver's result is null and finishing is left to the
     * receiver.
     */
    private void handleReceiver(ReceiverMessage message) {

        bindIfNeeded(message.component.getPackageName(), message.processName);

        BroadcastReceiver.PendingResult result = message.pendingResult.fetchPendingResult();
        BroadcastReceiver receiver = null;
        try {
            Context baseContext = application.getBaseContext();
            Context context = ContextImplN.G.getReceiverRestrictedContext.call(baseContext);
            String className = message.component.getClassName();
            // Extras are unparcelled with the guest loader, so extras whose classes live in the
            // guest app can be read.
            message.intent.setExtrasClassLoader(baseContext.getClassLoader());


            receiver = (BroadcastReceiver) baseContext.getClassLoader()
                    .loadClass(className).newInstance();

            // Attached before onReceive so the receiver can take it through goAsync.
            BroadcastReceiverN.Util.setPendingResult(receiver, result);

            Logger.verbose(TAG, "handleReceiver: call real " + message.intent);
            receiver.onReceive(context, message.intent);
        } catch (Throwable e) {
            Logger.error(TAG, "handleReceiver: " + e.getMessage(), e);
        }
        if (receiver != null) {
            BroadcastReceiver.PendingResult r = BroadcastReceiverN.C.getPendingResult.call(receiver);

            if (r != null) {
                result.finish();
            }
        } else {
            result.finish();
        }

    }
    /**
     * opCode defaults to 0 when missing; the message is posted, and only code 1 does anything in
     * handleInternalOp.
     */
    private void dispatchOpIntent(Intent intent){
        final int opcode = intent.getIntExtra("opCode", 0);

        InternalOpMessage msg = new InternalOpMessage();
        msg.opCode = opcode;
        msg.intent = intent;

        postMessage(MSG_INTERNAL_OP, msg);
    }
    private void handleInternalOp(InternalOpMessage message){
        if (message.opCode == 1) {
            showInstallDialog(message.intent);
        }
    }
    private final class InternalOpMessage{
        int opCode;
        Intent intent;
    }

    /**
     * Shows nothing without a current activity. A previous dialog that is still showing is
     * dismissed first, so one is visible at a time. The install button runs the component
     * installer with that activity and then dismisses the dialog held in the static field.
     */
    private void showInstallDialog(Intent intent){

        final Activity activity = ClientEnvironment.get().getCurrentActivity();
        if (activity == null) {
            return;
        }
        String msg  = intent.getStringExtra("msg");
        if(installDialog != null && installDialog.isShowing()){
            installDialog.dismiss();
        }
        installDialog = new AlertDialog.Builder(activity).setIcon(0).setMessage(msg)
                .setPositiveButton("install", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClientComponentInstaller.get().install(activity);
                        installDialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installDialog.dismiss();
                    }
                }).create();
        installDialog.show();
    }

    /**
     * Bound to the main looper whichever thread creates it; messages with unknown what codes match
     * no case and are dropped.
     */
    private class MainHandler extends Handler {

        private MainHandler()  {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEW_INTENT:
                    performNewIntent((NewIntentMessage) msg.obj);
                    break;
                case MSG_BIND_SERVICE:
                    handleBindService((ServiceInfoMessage) msg.obj);
                    break;
                case MSG_START_SERVICE:
                    handleStartService((ServiceStartMessage) msg.obj);
                    break;
                case MSG_REBIND_SERVICE:
                    handleRebindService((ServiceIntentMessage)msg.obj);
                    break;
                case MSG_UNBIND_SERVICE:
                    handleUnbindService((ServiceIntentMessage)msg.obj);
                    break;
                case MSG_BINDER_DIED:
                    handleBinderDied((IBinder) msg.obj);
                    break;
                case MSG_RECEIVER:
                    handleReceiver((ReceiverMessage) msg.obj);
                    break;
                case MSG_INTERNAL_OP:
                    handleInternalOp((InternalOpMessage) msg.obj);
                    break;
            }
        }
    }

    /**
     * Bind state moves from idle to binding to bound, or from binding back to idle when no bind
     * follows. The condition variable starts closed, markBinding closes it, and markBound and
     * markIdle open it; it is never closed again after markBound, so every later awaitBinding
     * returns at once.
     */
    private static class BindStateGate {

        private static final int STATE_IDLE = 0;
        private static final int STATE_BINDING = 1;
        private static final int STATE_BOUND = 2;

        private int state;
        private ConditionVariable gate;

        /**
         * Starts closed, so an awaitBinding before any mark blocks.
         */
        BindStateGate() {
            state = STATE_IDLE;
            gate = new ConditionVariable();
            gate.close();
        }

        boolean isBound() {
            return state == STATE_BOUND;
        }

        boolean isBinding() {
            return state == STATE_BINDING;
        }

        void markBinding() {
            // The gate is closed before the state changes, so a thread that sees BINDING finds it
            // closed.
            gate.close();
            state = STATE_BINDING;
        }

        void markBound() {
            // The state is set before opening, so released waiters see BOUND.
            state = STATE_BOUND;
            gate.open();
        }

        void markIdle() {
            // The state goes back to idle before opening, so released waiters do not see BINDING
            // and a later caller can start a bind again.
            state = STATE_IDLE;
            gate.open();
        }

        void awaitBinding() {
            // Blocks until markBound or markIdle opens the gate; returns at once while it is open.
            gate.block();
        }
    }

    /**
     * Stands in for a statically declared guest receiver. Each broadcast first checks that the
     * receiver still resolves for the current virtual user and is dropped when it does not. The
     * real receiver is created once from the context's class loader and then reused. If creation
     * fails the error is logged, the broadcast is dropped, and creation is tried again on the next
     * one.
     */
    public static class StaticReceiverProxy extends BroadcastReceiver {
        private static final String TAG = LogTags.tag(StaticReceiverProxy.class);

        private BroadcastReceiver realReceiver;
        private ComponentName componentName;

        public StaticReceiverProxy(ComponentName componentName) {
            this.componentName = componentName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.verbose(TAG, "Gaia Local SBR(%s) onReceive intent: %s", componentName, intent);

            int userId = GaiaUserHandle.myVuserId();
            ActivityInfo info = ActivityResolver.get().getReceiverInfo(componentName, 0, userId);

            if (info == null) {
                return;
            }
            if (realReceiver == null) {
                ClassLoader classLoader = context.getClassLoader();
                try {
                    realReceiver = (BroadcastReceiver) classLoader
                            .loadClass(componentName.getClassName()).newInstance();
                } catch (Exception e) {
                    Logger.error(TAG, "STATICBROADCASTRECEIVER INIT ERROR: ", e);
                    return;
                }
            }
            realReceiver.onReceive(context, intent);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static AlertDialog installDialog;
}
