package com.seltatra.gaia.client.invocation;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GaiaUserHandle;

/**
 * What this process is (host, supervisor or a guest stub, told by its real process name) and, in a
 * guest, which app process it runs (package, process name, vuid, vpid). Set up first thing in
 * Application.attachBaseContext. get() and getInstance() return the one instance.
 */
public final class ClientEnvironment {
    private static final String TAG = LogTags.forClass(ClientEnvironment.class);
    /** The supervisor runs GServiceProvider; the manifest gives it this process. */
    public static final String SUPERVISOR_PROCESS = ":supervisor";
    /** Guest stub processes are named ":p" + stub index (the vpid). */
    public static final String GUEST_PROCESS_PREFIX = ":p";

    private static final ClientEnvironment INSTANCE = new ClientEnvironment();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Context context;
    private String realProcessName;
    private boolean host;
    private boolean supervisor;
    private int stubIndex = -1;

    private String packageName;
    private String processName;
    private int vuid;
    private int vpid = -1;
    private int vuserId;
    private Activity currentActivity;
    private Application guestApplication;

    private ClientEnvironment() {
    }

    public static ClientEnvironment get() {
        return INSTANCE;
    }

    public static ClientEnvironment getInstance() {
        return INSTANCE;
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    public static Handler mainHandler() {
        return MAIN_HANDLER;
    }

    /** The vpid of a guest process is its stub index. */
    public static int toVpid(int stubIndex) {
        return stubIndex;
    }

    public static void onRemoteException(RemoteException e) {
        Logger.e(TAG, "call to the supervisor failed", e);
    }

    /** Never returns: a failed supervisor call is logged and thrown on as unchecked. */
    public static <T> T handleRemoteError(RemoteException e) {
        onRemoteException(e);
        throw new IllegalStateException("supervisor call failed", e);
    }

    /** Called from Application.attachBaseContext with the real (OS) process name. */
    public void init(Context context, String realProcessName) {
        this.context = context;
        this.realProcessName = realProcessName;
        String hostPackage = context.getPackageName();
        host = hostPackage.equals(realProcessName);
        supervisor = (hostPackage + SUPERVISOR_PROCESS).equals(realProcessName);
        stubIndex = stubIndexOf(realProcessName, hostPackage + GUEST_PROCESS_PREFIX);
    }

    private static int stubIndexOf(String processName, String guestPrefix) {
        if (processName != null && processName.startsWith(guestPrefix)) {
            try {
                return Integer.parseInt(processName.substring(guestPrefix.length()));
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    public boolean isHostProcess() {
        return host;
    }

    public boolean isSupervisorProcess() {
        return supervisor;
    }

    public boolean isHostServer() {
        return supervisor;
    }

    public boolean isGuestProcess() {
        return stubIndex >= 0;
    }

    /** Hooks run in guest processes only. */
    public boolean isHookEnabled() {
        return isGuestProcess();
    }

    /** The supervisor names itself as the process its reports and logs come from. */
    public void prepareSupervisor() {
        packageName = getHostPackageName();
        processName = realProcessName;
        vuid = Process.myUid();
    }

    /** Gives this guest process its app identity, as the supervisor asked (GuestInitializerProvider). */
    public void initGuestProcess(String packageName, String processName, int vuid, int vpid) {
        attachProcess(packageName, processName, vuid, vpid);
    }

    public void attachProcess(String packageName, String processName, int vuid, int vpid) {
        this.packageName = packageName;
        this.processName = processName;
        this.vuid = vuid;
        this.vpid = vpid;
        this.vuserId = GaiaUserHandle.getVuserId(vuid);
    }

    /** Tracks the guest app's resumed activity, the one dialogs attach to. */
    public void setGuestApplication(Application application) {
        guestApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** The guest app's Application once GuestClientThread has bound it, else null. */
    public Application getGuestApplication() {
        return guestApplication;
    }

    /** Called as binding of the guest app starts: drops what a previous bind left. */
    public void prepareBindApplication() {
        guestApplication = null;
        currentActivity = null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Context getContext() {
        return context;
    }

    public Context context() {
        return context;
    }

    public Context getHostContext() {
        return context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public PackageManager packageManager() {
        return getPackageManager();
    }

    public String getHostPackageName() {
        return context.getPackageName();
    }

    public String hostPackageName() {
        return getHostPackageName();
    }

    public Object getMainThread() {
        return ActivityThread.currentActivityThread();
    }

    public Object activityThread() {
        return getMainThread();
    }

    public String getRealProcessName() {
        return realProcessName;
    }

    public String getCurrentProcessName() {
        return realProcessName;
    }

    /** The guest app's process name; null until this process has been given one. */
    public String getProcessName() {
        return processName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCurrentPackageName() {
        return packageName;
    }

    public int getVuid() {
        return vuid;
    }

    public int getVpid() {
        return vpid;
    }

    /** The stub index this process was started for. */
    public int getVpidSource() {
        return stubIndex;
    }

    public int getVuserId() {
        return vuserId;
    }

    public int getUserId() {
        return vuserId;
    }

    public int getCurrentUserId() {
        return vuserId;
    }

    public int getPid() {
        return Process.myPid();
    }

    /** The real uid, the one system services check. */
    public int getUid() {
        return Process.myUid();
    }

    public boolean isInstalledInSystem(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isHelperInstalled() {
        return isInstalledInSystem(LogTags.HELPER_PACKAGE);
    }

    /** Apps are copied into the helper's storage ("mirror") only when the helper is installed. */
    public boolean supportsMirror() {
        return isHelperInstalled();
    }
}
