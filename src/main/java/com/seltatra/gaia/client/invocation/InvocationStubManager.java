/*
 * Keeps one registry of Hook objects for the current process, keyed by each hook's runtime class.
 * attachBaseContext runs once and fills the registry based on the kind of process: nothing for the
 * host, three hooks for the supervisor, and a set that depends on the platform version for guests.
 * Registering a hook does not call install(). rehookAll calls install() on every entry, and rehook
 * does so for one class whose environment reports bad. getHook lets other code fetch a registered
 * hook by its exact class.
 */
package com.seltatra.gaia.client.invocation;

import android.os.Build;
import android.util.Log;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.Stopwatch;
import com.seltatra.gaia.client.hook.Hook;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.stub.proxies.account.AccountManagerHook;
import com.seltatra.gaia.client.hook.activity.ActivityManagerHook;
import com.seltatra.gaia.client.hook.activity.ActivityThreadHandlerHook;
import com.seltatra.gaia.client.hook.activity.HandlerCallbackHook;
import com.seltatra.gaia.client.stub.proxies.activitytask.ActivityTaskHook;
import com.seltatra.gaia.client.hook.alarm.AlarmManagerHook;
import com.seltatra.gaia.client.stub.proxies.audio.AudioHook;
import com.seltatra.gaia.client.hook.autofill.AutofillManagerHook;
import com.seltatra.gaia.client.stub.proxies.battery.BatteryHook;
import com.seltatra.gaia.client.stub.proxies.camera.CameraHook;
import com.seltatra.gaia.hook.clipboard.ClipboardHook;
import com.seltatra.gaia.client.stub.proxies.connectivity.ConnectivityHook;
import com.seltatra.gaia.client.stub.proxies.content.ContentProviderHook;
import com.seltatra.gaia.client.stub.proxies.device.DeviceHook;
import com.seltatra.gaia.client.stub.proxies.display.DisplayHook;
import com.seltatra.gaia.client.stub.proxies.download.DownloadHook;
import com.seltatra.gaia.client.stub.proxies.phonesubinfo.PhoneSubInfoHook;
import com.seltatra.gaia.client.stub.proxies.appops.AppOpsHook;
import com.seltatra.gaia.client.stub.proxies.inputmethod.InputMethodHook;
import com.seltatra.gaia.client.hook.proxies.instrumentation.InstrumentationProxy;
import com.seltatra.gaia.client.stub.proxies.keyguard.KeyguardHook;
import com.seltatra.gaia.client.stub.proxies.location.LocationManagerHook;
import com.seltatra.gaia.client.stub.proxies.jobscheduler.JobSchedulerHook;
import com.seltatra.gaia.client.stub.proxies.restrictions.RestrictionsHook;
import com.seltatra.gaia.client.storage.mount.MountServiceProxy;
import com.seltatra.gaia.client.stub.proxies.network.NetworkHook;
import com.seltatra.gaia.client.stub.proxies.notification.NotificationHook;
import com.seltatra.gaia.client.stub.proxies.packagemanager.PackageManagerHook;
import com.seltatra.gaia.client.stub.proxies.power.PowerManagerHook;
import com.seltatra.gaia.client.stub.proxies.search.SearchHook;
import com.seltatra.gaia.client.stub.proxies.storage.StorageHook;
import com.seltatra.gaia.client.stub.proxies.syscall.SyscallHook;
import com.seltatra.gaia.client.stub.proxies.telecom.TelecomHook;
import com.seltatra.gaia.client.stub.proxies.telephony.CallHook;
import com.seltatra.gaia.client.stub.proxies.telephony.PhoneHook;
import com.seltatra.gaia.client.stub.proxies.telephony.SmsHook;
import com.seltatra.gaia.client.stub.proxies.textservices.TextServicesHook;
import com.seltatra.gaia.client.stub.proxies.trust.TrustHook;
import com.seltatra.gaia.client.stub.proxies.tv.TvHook;
import com.seltatra.gaia.client.stub.proxies.usagestats.UsageStatsHook;
import com.seltatra.gaia.client.stub.proxies.user.UserManagerHook;
import com.seltatra.gaia.client.stub.proxies.vibrator.VibratorHook;
import com.seltatra.gaia.client.stub.proxies.wallpaper.WallpaperHook;
import com.seltatra.gaia.client.stub.proxies.wifi.WifiManagerHook;
import com.seltatra.gaia.client.hook.window.WindowManagerHook;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public final class InvocationStubManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * lazy-creation locking.
     */
    private static InvocationStubManager instance = new InvocationStubManager();
    private static final String TAG = LogTags.tagOf(InvocationStubManager.class);
    /**
     * Static, while the hook map belongs to the instance. It is set only after initHooks returns
     * without throwing, so a failed initialization leaves it false and lets attachBaseContext be
     * called again.
     */
    private static boolean initialized;

    /**
     * Keyed by the hook's runtime class, so the map holds at most one hook per class. Adding a
     * second instance of the same class replaces the first.
     */
    private Map<Class<?>, Hook> hooks = new HashMap<>(13);

    private InvocationStubManager() {
    }

    public static InvocationStubManager getInstance() {
        return instance;
    }

    /**
     * Calls install() on every registered hook, even ones already installed. A failure is reported
     * and the loop goes on, so one broken hook does not stop the rest. Every failure is labelled
     * "guest", whatever the process type.
     */
    public void rehookAll() {
        for (Hook hooker : hooks.values()) {
            try {
                hooker.install();
            } catch (Throwable e) {
                ErrorReporter.getInstance().report(e, "unknown", "guest", "HOOK_FAILED", null);
            }
        }
        // Added after the loop, so this call does not install it; a later rehookAll reaches it.
        // Each call puts the value from get() under the same class key again.
        addHook(InstrumentationProxy.get());
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Precondition: must be called only once per process. A second call after a successful one
     * throws before any hook is added.
     */
    public void attachBaseContext() {
        if (isInitialized()) {
            throw new IllegalStateException("InvocationStubManager Has been initialized.");
        }
        Logger.d(TAG, "onAttachBaseContext start on " + ClientEnvironment.getInstance().getCurrentProcessName());
        // The flag is set after this line, so an exception thrown from initHooks skips it.
        initHooks();
        initialized = true;
        Logger.d(TAG, "onAttachBaseContext over on " + ClientEnvironment.getInstance().getCurrentProcessName());
    }


    private void initHooks() {
        Stopwatch sw = new Stopwatch("initHooks performance");
        sw.start();
        // Process kinds are checked in order (host, supervisor, guest), and the first match
        // returns. If none matches, no hook is added and no timing is logged.
        if (ClientEnvironment.getInstance().isHostProcess()) {
            Log.d(TAG, sw.stop("host").describe());
            return;
        }
        if (ClientEnvironment.getInstance().isSupervisorProcess()) {
            try {
                addHook(new ActivityManagerHook());
                addHook(new HandlerCallbackHook());
                addHook(new ActivityTaskHook());
            } catch (Throwable e) {
                ErrorReporter.getInstance().report(e, "unknown", "supervisor", "HOOK_FAILED", null);
                // Rethrown after reporting, so the caller sees the failure. Hooks added before the
                // failing one stay in the map.
                throw e;
            }

            Log.d(TAG, sw.stop("supervisor").describe());
            return;
        }
        if (ClientEnvironment.getInstance().isGuestProcess()) {
            try {
                addHook(new SyscallHook());
                addHook(new ActivityManagerHook());
                addHook(new ActivityTaskHook());
                addHook(ActivityThreadHandlerHook.getInstance());
                addHook(new PowerManagerHook());
                addHook(new ClipboardHook());
                addHook(new NotificationHook());
                addHook(new LocationManagerHook());
                addHook(new WindowManagerHook());
                addHook(new MountServiceProxy());

                addHook(new ContentProviderHook());
                addHook(new PhoneHook());
                addHook(new SmsHook());
                addHook(new CallHook());
                addHook(new PhoneSubInfoHook());
                addHook(new AppOpsHook());

                addHook(new ConnectivityHook());

                addHook(new AccountManagerHook());
                addHook(new PackageManagerHook());
                addHook(new NetworkHook());
                addHook(new WifiManagerHook());
                addHook(new InputMethodHook());
                addHook(new DisplayHook());
                // Each version gate uses "at most the running SDK", so the blocks add up on newer
                // releases. For example, on API 23 every block from JELLY_BEAN_MR1 through M runs,
                // and the N block is skipped.
                if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
                    addHook(new TelecomHook());

                    addHook(new AudioHook());
                }
                if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT) {
                    addHook(new TvHook());
                    // Same class as the hook registered earlier in this method, so on these
                    // releases this new instance takes its place in the map.
                    addHook(new WindowManagerHook());
                    addHook(new KeyguardHook());
                    addHook(new UsageStatsHook());
                }

                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                    addHook(new AlarmManagerHook());
                    addHook(new DeviceHook());
                    addHook(new com.seltatra.gaia.client.stub.proxies.mediarouter.MediaRouterHook());
                }

                //Lollipop
                if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                    addHook(new SearchHook());
                    addHook(new TextServicesHook());
                    addHook(new WallpaperHook());
                    addHook(new com.seltatra.gaia.client.media.session.MediaSessionProxy());
                    addHook(new JobSchedulerHook());
                    addHook(new RestrictionsHook());
                }
                if (Build.VERSION_CODES.LOLLIPOP_MR1 <= Build.VERSION.SDK_INT) {
                    addHook(new DownloadHook());
                }
                if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                    addHook(new BatteryHook());
                    addHook(new VibratorHook());
                    addHook(new StorageHook());
                }
                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    addHook(new UserManagerHook());
                    addHook(new TrustHook());
                    addHook(new CameraHook());
                }

                // Gated by SdkCompat rather than an SDK comparison here, and given the client
                // context when built.
                if (SdkCompat.isAutofillSupported()) {
                    addHook(new AutofillManagerHook(ClientEnvironment.getInstance().getContext()));
                }
            } catch (Throwable e) {
                ErrorReporter.getInstance().report(e, "unknown", "guest", "HOOK_FAILED", null);
                throw e;
            }

            Log.d(TAG, sw.stop("guest").describe());
        }
    }

    /**
     * Only records the hook; nothing is installed here. Because of the class key, the last
     * instance added for a class is the one kept.
     */
    private void addHook(Hook hooker) {
        hooks.put(hooker.getClass(), hooker);
    }

    /**
     * Looks up the exact runtime class; a superclass or interface key finds nothing. It returns
     * null for an unregistered class. The unchecked cast holds because each value is stored under
     * its own getClass().
     */
    public <T extends Hook> T getHook(Class<T> hookerClass) {
        //noinspection unchecked
        return (T) hooks.get(hookerClass);
    }

    /**
     * Only reinstalls a hook that is registered and reports that its installed state is gone;
     * otherwise it does nothing. Failures are logged, not passed to ErrorReporter.
     */
    public <T extends Hook> void rehook(Class<T> hookerClass) {
        // Relies on getHook, so the class passed in must match the registered hook's class
        // exactly. Otherwise hooker is null and nothing happens.
        Hook hooker = getHook(hookerClass);
        if (hooker != null && hooker.isEnvBad()) {
            Logger.i(TAG, "ensureHook: rehook:", hookerClass);
            try {
                // On failure the hook stays registered, so a later rehook or rehookAll can try
                // again.
                hooker.install();
            } catch (Throwable e) {
                Logger.e(TAG, "ensureHook", e);
            }
        }
    }
}
