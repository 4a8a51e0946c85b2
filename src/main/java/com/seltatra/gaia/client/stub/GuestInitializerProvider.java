/*
 * Runs the one-time setup of a guest process when another process calls it with a single command
 * string. The caller's Bundle carries the process name, package, vuid and vpid. initProcess
 * applies them through ClientEnvironment, unless the process already holds a different identity,
 * in which case that identity is kept. The reply carries the GuestClientThread binder, the pid, a
 * changed flag and, when changed, the identity the process kept. The nested GuestN subclasses add
 * no code and differ from the base class only by name.
 */
package com.seltatra.gaia.client.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.Stopwatch;
import com.seltatra.gaia.client.GuestClientThread;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * Initializes a Gaia guest process after the guest process has been created.
 */
public class GuestInitializerProvider extends ContentProvider {

    private static final String TAG = LogTags.forClass(GuestInitializerProvider.class);

    /**
     * The row operations hold no data: delete and update report zero rows, while getType, insert
     * and query return null whatever the Uri.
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

    /**
     * Does no initialization of its own and returns true so the provider counts as created; guest
     * setup waits until call() receives the init command.
     */
    @Override
    public boolean onCreate() {
        Logger.debug(TAG, "StubContentProvider.onCreate() for " + this.getClass().getCanonicalName());
        return true;
    }

    @Override
    public Bundle call(@NonNull String method, String arg, Bundle bundle) {
        Logger.verbose(TAG, new Object[]{"call initGuestProcess method:", method, " arg:", arg});
        // In the host process every method name is answered with null, so only guest processes can
        // be initialized through this provider.
        if (ClientEnvironment.get().isHostProcess()) {
            return null;
        }
        // The method string is the only command recognized; any other name falls through to the
        // final null, and the arg parameter is only logged.
        if ("_GAIA|_init_process_".equals(method)) {
            // The Bundle is passed on unchecked, and initProcess reads from it at once, so a null
            // extras Bundle with this command throws a NullPointerException.
            return initProcess(bundle);
        }
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private Bundle initProcess(Bundle bundle) {
        Logger.debugFormat(TAG, "initGuestProcess() start on process(%s) with extras: %s",
                ClientEnvironment.get().getRealProcessName(), bundle);

        // Times the whole initialization; the total is logged just before the result is returned.
        Stopwatch stopwatch = new Stopwatch("initGuestProcess performance");
        stopwatch.start();

        // The singleton is fetched before the identity is applied, and its binder goes into every
        // reply, changed or not.
        GuestClientThread guestClientThread = GuestClientThread.getInstance();
        // Bundle.getString gives null for a missing key and getInt gives 0, so an incomplete
        // request still proceeds with those defaults.
        String processName = bundle.getString("GaiaKey@_process_name_");
        String pkg = bundle.getString("GaiaKey@_package_name_");
        int vuid = bundle.getInt("GaiaKey@_vuid_");
        int vpid = bundle.getInt("GaiaKey@_vpid_");

        // A null process name means this process has not been given a guest identity yet; the vuid
        // is only compared when the name is non-null.
        String processNameOld = ClientEnvironment.get().getProcessName();
        int vuidOld = ClientEnvironment.get().getVuid();
        Logger.verbose(TAG, new Object[]{"initGuestProcess() (processNameOld != null):", processNameOld != null,
                " (vuid != vuidOld):", (vuid != vuidOld), " !TextUtils.equals(processName, processNameOld)",
                (!TextUtils.equals(processName, processNameOld))});
        // an already initialized process that is asked to become another uid or process keeps its old identity
        boolean processChanged = false;
        // First call: processNameOld is null, so the request is applied whatever it holds. Later
        // call with the same name and vuid: not changed, and initGuestProcess runs again with the
        // same values. Later call asking for vuid 10002 while the process holds 10001, or for
        // another name: changed, and nothing is reapplied. TextUtils.equals counts two nulls as
        // equal.
        if (processNameOld != null && (vuid != vuidOld || !TextUtils.equals(processName, processNameOld))) {
            Logger.verbose(TAG, new Object[]{"initGuestProcess() processChanged"});
            processChanged = true;
        }
        if (!processChanged) {
            Logger.infoFormat(TAG, "initGuestProcess() init guest process with pkg(%s) processName(%s) vuid(%s) vpid(%s)", pkg,
                    processName, vuid, vpid);
            // Runs only when no conflicting identity exists; all later getters on
            // ClientEnvironment in this method then report the values just set.
            ClientEnvironment.get().initGuestProcess(pkg, processName, vuid, vpid);
        }

        Bundle resultBundle = new Bundle();
        // The caller gets this process's GuestClientThread as a binder inside the reply, under its
        // own key, next to the plain values.
        BundleCompat.putBinder(resultBundle, "GaiaKey@_guest_client_", guestClientThread.asBinder());
        // Sent on both paths so the caller always learns the pid of the process that answered.
        resultBundle.putInt("GaiaKey@_pid_", ClientEnvironment.get().getPid());
        resultBundle.putBoolean("GaiaKey@_guest_process_changed_", processChanged);

        // The kept identity goes back under the same four keys the request used, so the caller can
        // read what the process really is in place of what it asked for.
        if (processChanged) {
            resultBundle.putString("GaiaKey@_process_name_", ClientEnvironment.get().getProcessName());
            resultBundle.putString("GaiaKey@_package_name_", ClientEnvironment.get().getPackageName());
            resultBundle.putInt("GaiaKey@_vuid_", ClientEnvironment.get().getVuid());
            resultBundle.putInt("GaiaKey@_vpid_", ClientEnvironment.get().getVpid());
        }

        // Logs the elapsed time of the stopwatch started at the top; it does not change the reply.
        Logger.debug(TAG, stopwatch.totalTime().describe());
        return resultBundle;
    }

    /**
     * Empty classes for different processes.
     */
    public static class Guest0 extends GuestInitializerProvider {
    }
    /**
     * Each subclass inherits all behavior unchanged; only its class name differs from the base and
     * from its siblings.
     */
    public static class Guest1 extends GuestInitializerProvider {
    }
    public static class Guest2 extends GuestInitializerProvider {
    }
    public static class Guest3 extends GuestInitializerProvider {
    }
    public static class Guest4 extends GuestInitializerProvider {
    }
    public static class Guest5 extends GuestInitializerProvider {
    }
    public static class Guest6 extends GuestInitializerProvider {
    }
    public static class Guest7 extends GuestInitializerProvider {
    }
    public static class Guest8 extends GuestInitializerProvider {
    }
    public static class Guest9 extends GuestInitializerProvider {
    }
    public static class Guest10 extends GuestInitializerProvider {
    }
    public static class Guest11 extends GuestInitializerProvider {
    }
    public static class Guest12 extends GuestInitializerProvider {
    }
    public static class Guest13 extends GuestInitializerProvider {
    }
    public static class Guest14 extends GuestInitializerProvider {
    }
    public static class Guest15 extends GuestInitializerProvider {
    }
    public static class Guest16 extends GuestInitializerProvider {
    }
    public static class Guest17 extends GuestInitializerProvider {
    }
    public static class Guest18 extends GuestInitializerProvider {
    }
    public static class Guest19 extends GuestInitializerProvider {
    }
    public static class Guest20 extends GuestInitializerProvider {
    }
    public static class Guest21 extends GuestInitializerProvider {
    }
    public static class Guest22 extends GuestInitializerProvider {
    }
    public static class Guest23 extends GuestInitializerProvider {
    }
    public static class Guest24 extends GuestInitializerProvider {
    }
    public static class Guest25 extends GuestInitializerProvider {
    }
    public static class Guest26 extends GuestInitializerProvider {
    }
    public static class Guest27 extends GuestInitializerProvider {
    }
    public static class Guest28 extends GuestInitializerProvider {
    }
    public static class Guest29 extends GuestInitializerProvider {
    }
    public static class Guest30 extends GuestInitializerProvider {
    }
    public static class Guest31 extends GuestInitializerProvider {
    }
    public static class Guest32 extends GuestInitializerProvider {
    }
    public static class Guest33 extends GuestInitializerProvider {
    }
    public static class Guest34 extends GuestInitializerProvider {
    }
    public static class Guest35 extends GuestInitializerProvider {
    }
    public static class Guest36 extends GuestInitializerProvider {
    }
    public static class Guest37 extends GuestInitializerProvider {
    }
    public static class Guest38 extends GuestInitializerProvider {
    }
    public static class Guest39 extends GuestInitializerProvider {
    }
    public static class Guest40 extends GuestInitializerProvider {
    }
    public static class Guest41 extends GuestInitializerProvider {
    }
    public static class Guest42 extends GuestInitializerProvider {
    }
    public static class Guest43 extends GuestInitializerProvider {
    }
    public static class Guest44 extends GuestInitializerProvider {
    }
    public static class Guest45 extends GuestInitializerProvider {
    }
    public static class Guest46 extends GuestInitializerProvider {
    }
    public static class Guest47 extends GuestInitializerProvider {
    }
    public static class Guest48 extends GuestInitializerProvider {
    }
    public static class Guest49 extends GuestInitializerProvider {
    }
    public static class Guest50 extends GuestInitializerProvider {
    }
    public static class Guest51 extends GuestInitializerProvider {
    }
    public static class Guest52 extends GuestInitializerProvider {
    }
    public static class Guest53 extends GuestInitializerProvider {
    }
    public static class Guest54 extends GuestInitializerProvider {
    }
    public static class Guest55 extends GuestInitializerProvider {
    }
    public static class Guest56 extends GuestInitializerProvider {
    }
    public static class Guest57 extends GuestInitializerProvider {
    }
    public static class Guest58 extends GuestInitializerProvider {
    }
    public static class Guest59 extends GuestInitializerProvider {
    }
    public static class Guest60 extends GuestInitializerProvider {
    }
    public static class Guest61 extends GuestInitializerProvider {
    }
    public static class Guest62 extends GuestInitializerProvider {
    }
    public static class Guest63 extends GuestInitializerProvider {
    }

    /**
     * A second run of subclasses, Guest200 through Guest250, built exactly like Guest0 through
     * Guest63.
     */
    public static class Guest200 extends GuestInitializerProvider {
    }
    public static class Guest201 extends GuestInitializerProvider {
    }
    public static class Guest202 extends GuestInitializerProvider {
    }
    public static class Guest203 extends GuestInitializerProvider {
    }
    public static class Guest204 extends GuestInitializerProvider {
    }
    public static class Guest205 extends GuestInitializerProvider {
    }
    public static class Guest206 extends GuestInitializerProvider {
    }
    public static class Guest207 extends GuestInitializerProvider {
    }
    public static class Guest208 extends GuestInitializerProvider {
    }
    public static class Guest209 extends GuestInitializerProvider {
    }
    public static class Guest210 extends GuestInitializerProvider {
    }
    public static class Guest211 extends GuestInitializerProvider {
    }
    public static class Guest212 extends GuestInitializerProvider {
    }
    public static class Guest213 extends GuestInitializerProvider {
    }
    public static class Guest214 extends GuestInitializerProvider {
    }
    public static class Guest215 extends GuestInitializerProvider {
    }
    public static class Guest216 extends GuestInitializerProvider {
    }
    public static class Guest217 extends GuestInitializerProvider {
    }
    public static class Guest218 extends GuestInitializerProvider {
    }
    public static class Guest219 extends GuestInitializerProvider {
    }
    public static class Guest220 extends GuestInitializerProvider {
    }
    public static class Guest221 extends GuestInitializerProvider {
    }
    public static class Guest222 extends GuestInitializerProvider {
    }
    public static class Guest223 extends GuestInitializerProvider {
    }
    public static class Guest224 extends GuestInitializerProvider {
    }
    public static class Guest225 extends GuestInitializerProvider {
    }
    public static class Guest226 extends GuestInitializerProvider {
    }
    public static class Guest227 extends GuestInitializerProvider {
    }
    public static class Guest228 extends GuestInitializerProvider {
    }
    public static class Guest229 extends GuestInitializerProvider {
    }
    public static class Guest230 extends GuestInitializerProvider {
    }
    public static class Guest231 extends GuestInitializerProvider {
    }
    public static class Guest232 extends GuestInitializerProvider {
    }
    public static class Guest233 extends GuestInitializerProvider {
    }
    public static class Guest234 extends GuestInitializerProvider {
    }
    public static class Guest235 extends GuestInitializerProvider {
    }
    public static class Guest236 extends GuestInitializerProvider {
    }
    public static class Guest237 extends GuestInitializerProvider {
    }
    public static class Guest238 extends GuestInitializerProvider {
    }
    public static class Guest239 extends GuestInitializerProvider {
    }
    public static class Guest240 extends GuestInitializerProvider {
    }
    public static class Guest241 extends GuestInitializerProvider {
    }
    public static class Guest242 extends GuestInitializerProvider {
    }
    public static class Guest243 extends GuestInitializerProvider {
    }
    public static class Guest244 extends GuestInitializerProvider {
    }
    public static class Guest245 extends GuestInitializerProvider {
    }
    public static class Guest246 extends GuestInitializerProvider {
    }
    public static class Guest247 extends GuestInitializerProvider {
    }
    public static class Guest248 extends GuestInitializerProvider {
    }
    public static class Guest249 extends GuestInitializerProvider {
    }
    public static class Guest250 extends GuestInitializerProvider {
    }
}
