package com.seltatra.gaia.client.report;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.interfaces.IBugReporter;

/**
 * Logs an error and hands it to the supervisor: reports to "bug_reporter", crashes to
 * "guest_crash". Never throws; a report that cannot be delivered stays in the log. The supervisor
 * keeps its own reports in the log: reaching its provider from inside it (possibly while that
 * provider is still being created) would start a second copy of it.
 */
public class ErrorReporter {
    private static final String TAG = LogTags.forClass(ErrorReporter.class);
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    private final ServiceFetcher<IBugReporter> reports = fetcher("bug_reporter");
    private final ServiceFetcher<IBugReporter> crashes = fetcher("guest_crash");

    public static ErrorReporter get() {
        return INSTANCE;
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    private static ServiceFetcher<IBugReporter> fetcher(String name) {
        return new ServiceFetcher<>(name, IBugReporter.class, new ServiceFetcher.BinderAdapter() {
            @Override
            public IInterface adapt(IBinder binder) {
                return IBugReporter.Stub.asInterface(binder);
            }
        });
    }

    /** Reported as coming from this process. */
    public void report(Throwable t, String key, Bundle extra) {
        ClientEnvironment env = ClientEnvironment.get();
        report(t, env.getPackageName(), env.getRealProcessName(), key, extra);
    }

    public void reportBug(Throwable t, String key, Bundle extra) {
        report(t, key, extra);
    }

    public void report(Throwable t, String packageName, String processName, String key, Bundle extra) {
        send(reports, t, packageName, processName, key, extra);
    }

    public void reportCrash(Throwable t, String packageName, String processName, String key, Bundle extra) {
        send(crashes, t, packageName, processName, key, extra);
    }

    private void send(ServiceFetcher<IBugReporter> target, Throwable t, String packageName, String processName,
                      String key, Bundle extra) {
        Logger.e(TAG, key + " in " + packageName + "/" + processName, t);
        if (ClientEnvironment.get().isSupervisorProcess()) {
            return;
        }
        try {
            IBugReporter reporter = target.get();
            if (reporter != null) {
                reporter.report(packageName, processName, key, Log.getStackTraceString(t), extra);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "report " + key + " not delivered: " + e);
        }
    }
}
