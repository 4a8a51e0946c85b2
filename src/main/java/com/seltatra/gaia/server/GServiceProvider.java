/*
 * Hosts the supervisor's service registry inside a ContentProvider, so it is set up as soon as the
 * process starts. onCreate stores the static instance and starts a watchdog thread. It then
 * initializes the back-end services in a fixed order, fills a static map from short keys to their
 * binders, and runs an app scan and an account refresh. Clients call the provider with method "@"
 * and get a bundle holding a ServiceFetcher binder plus this process's pid and uid. The fetcher
 * resolves keys through getService against the shared map, which is emptied if initialization
 * throws.
 */
package com.seltatra.gaia.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.NonNull;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.stub.HostSupervisorDaemonService;
import com.seltatra.gaia.exception.GaiaReportBugEx;
import com.seltatra.gaia.helper.collection.SmallMap;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.compat.SupervisorCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.accounts.AccountHelper;
import com.seltatra.gaia.server.am.ActivityManagerSupport;
import com.seltatra.gaia.server.am.BroadcastDispatcher;
import com.seltatra.gaia.server.content.GaiaContentService;
import com.seltatra.gaia.server.device.GaiaDeviceService;
import com.seltatra.gaia.server.fetcher.IServiceFetcher;
import com.seltatra.gaia.server.job.GaiaJobSchedulerService;
import com.seltatra.gaia.server.location.GaiaLocationService;
import com.seltatra.gaia.server.notification.GaiaNotificationService;
import com.seltatra.gaia.server.pm.GaiaUserManagerService;
import com.seltatra.gaia.server.pm.PackageCenter;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public final class GServiceProvider extends ContentProvider {

    public static final String SERVICE_NAME = "com.app.hider.master.vault.dialer.gaia.service.GServiceProvider";

    public static final String ENSURE_INIT = "ensureInit";

    /**
     * This is the exact method string call() answers. Any other method gets a null bundle.
     */
    public static final String KEY_PREFIX = "@";

    /**
     * Null until onCreate reaches the map creation, and emptied rather than nulled when
     * initialization fails. Either way getService answers null, just as for an unknown key.
     */
    private static Map<String, IBinder> services;

    private static final String TAG = LogTags.forClass(GServiceProvider.class);

    private static GServiceProvider sInstance = null;

    /**
     * Created once per process with a fresh random UUID. The token checkToken hands out therefore
     * changes whenever the process restarts, and every bundle from call() carries this same
     * fetcher.
     */
    private static final ServiceFetcher serviceFetcher = new ServiceFetcher(UUID.randomUUID().toString());

    public static GServiceProvider getInstance() {
        return sInstance;
    }

    /**
     * Always returns true, even when service setup fails. Failures show up only through
     * ErrorReporter, the component-installer shutdown and the emptied map.
     */
    @Override
    public boolean onCreate() {

        // Set before anything can throw, so getInstance returns this provider even if
        // initialization later fails.
        sInstance = this;
        Logger.info(TAG, "onCreate() in process: %s", ClientEnvironment.get().getProcessName());
        // Watchdog: reports when service initialization takes longer than 5s and 10s
        final Thread initThread = Thread.currentThread();
        // Sleeps in two 5s steps and reports the init thread's stack after each; the interrupt
        // from the finally block ends it. If the interrupt lands during a report, the next sleep
        // throws at once and the elapsed time is logged. If both reports have already run, the
        // interrupt has no effect.
        Thread reporter = new Thread() {

            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    Thread.sleep(5000);
                    reportSlowStartup("GServiceProvider.onCreate() cost more then 5s", "SUPERVISOR_READY_COST_TO5");
                    Thread.sleep(5000);
                    reportSlowStartup("GServiceProvider.onCreate() cost more then 10s", "SUPERVISOR_READY_COST_TO10");
                } catch (InterruptedException e) {
                    Logger.verbose(TAG, "gaia services init finished in %s(ms)", System.currentTimeMillis() - start);
                }
            }

            private void reportSlowStartup(final String message, String reportKey) {
                StringBuilder messageBuilder = new StringBuilder();
                // Takes the init thread's stack at this moment, so the report shows which init
                // step is stuck.
                messageBuilder.append(message).append(": ").append(Arrays.toString(initThread.getStackTrace()));
                Logger.error(TAG, messageBuilder.toString());
                ErrorReporter.get().reportBug(new GaiaReportBugEx(messageBuilder.toString()), reportKey, null);
            }
        };
        reporter.start();

        try {
            Logger.debug(TAG, "initServices()");
            long start = System.currentTimeMillis();

            Context context = getContext();

            ClientEnvironment.get().prepareSupervisor();

            // Every init call runs before the map is built. A throw anywhere in this block before
            // the map assignment leaves services null rather than half-filled.
            SettingManagerService.init(context);
            GaiaNotificationService.init(context);
            GaiaUserManagerService.init(context);
            PackageCenter.init(context);
            BroadcastDispatcher.init(context);
            ActivityManagerSupport.init(context);
            // On SDKs without job scheduler support this service is neither initialized nor
            // registered, so getService("job") returns null there.
            if (SdkCompat.supportsJobScheduler()) {
                GaiaJobSchedulerService.init(context);
            }
            GaiaAppManagerService.init(context);
            AccountHelper.init();

            GaiaContentService.init(context);

            // Capacity 13 matches the keys put below when the job scheduler is supported; there is
            // one key fewer otherwise.
            services = new SmallMap<>(13);

            services.put("account", AccountHelper.getInstance());
            services.put("activity", BroadcastDispatcher.getInstance());
            services.put("app", GaiaAppManagerService.getInstance());
            services.put("bug_reporter", BugReporterService.getInstance());
            services.put("content", GaiaContentService.getInstance());
            services.put("device", GaiaDeviceService.getInstance());
            services.put("guest_crash", GuestCrashService.getInstance());
            if (SdkCompat.supportsJobScheduler()) {
                services.put("job", GaiaJobSchedulerService.getInstance());
            }
            services.put("virtual-loc", GaiaLocationService.getInstance());
            services.put("notification", GaiaNotificationService.getInstance());
            services.put("package", PackageCenter.getInstance());
            services.put("setting_mgr", SettingManagerService.getInstance());
            services.put("user", GaiaUserManagerService.getInstance());

            // Runs after the map is filled, so a throw here or in the account refresh clears a
            // registry that was already complete.
            GaiaAppManagerService.getInstance().scanApps();
            AccountHelper.getInstance().refreshAccounts((String) null);
            Logger.info(TAG, "initServices() finished in %s(ms)", System.currentTimeMillis() - start);
        } catch (Throwable e) {
            // services is still null if the throw came before the map was built, hence the check.
            if (services != null) {
                services.clear();
            }
            ErrorReporter.get().reportCrash(e, ClientEnvironment.get().getHostPackageName(), "supervisor", "SUPERVISOR_INIT_SERVICES_CRASH", null);
            // The crash is reported under the host package name, then client components are shut
            // down. Returning here skips the daemon start below.
            ClientComponentInstaller.get().shutdown();
            return true;
        } finally {
            // Stops the watchdog on both the success and failure paths, including the early return
            // above.
            reporter.interrupt();
        }
        // Failures at this stage are reported under a separate key and do not clear the services,
        // which are already registered.
        try {
            SupervisorCompat.apply();
            HostSupervisorDaemonService.startDaemon(getContext());
        } catch (Throwable e) {
            ErrorReporter.get().reportCrash(e, ClientEnvironment.get().getHostPackageName(), "supervisor", "SUPERVISOR_INIT_SERVICES_AFTER", null);
        }
        return true;
    }

    /**
     * Returns null both before the map exists and for any key it lacks, e.g. "job" on an SDK
     * without job scheduler support.
     */
    public static IBinder getService(String serviceKey) {
        if (services == null) {
            return null;
        }
        return services.get(serviceKey);
    }

    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        Bundle ext = null;
        // arg and extras are ignored. The bundle gives the caller the fetcher binder together with
        // this process's pid and uid.
        if (KEY_PREFIX.equals(method)) {
            ext = new Bundle();
            BundleCompat.putBinder(ext, "GaiaKey@_service_fetcher_binder_", serviceFetcher);
            ext.putInt("GaiaKey@_supervisor_pid_", Process.myPid());
            ext.putInt("GaiaKey@_supervisor_uid_", Process.myUid());
        }
        Logger.trace(TAG, "call return bundle: %s", ext);
        return ext;
    }

    /**
     * The data operations do nothing: counts are 0 and lookups are null, so call() is the
     * provider's only working entry point.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * This binder is handed out by call(). Each lookup reads the shared static map at call time,
     * so entries added later, or cleared after a failed init, are seen immediately.
     */
    public static class ServiceFetcher extends IServiceFetcher.Stub {

        private String token;

        public ServiceFetcher(String token) {
            this.token = token;
        }

        @Override
        public IBinder getService(String serviceName) {
            // A null name returns null without touching the map.
            if (serviceName != null) {
                return GServiceProvider.getService(serviceName);
            }
            return null;
        }

        // Returns the token for a null or all-zero request, a dummy value for a mismatching one
        @Override
        public String checkToken(String gaiaToken) {
            if (gaiaToken == null || gaiaToken.equals("00000000000000")) {
                return token;
            }
            // The comparison is exact and case-sensitive; e.g. the token with a trailing space
            // takes the fixed-string branch.
            if (!gaiaToken.equals(token)) {
                return "1-1-1-1-1-1-1-1-1-1-1-1";
            }
            return token;
        }
    }

}
