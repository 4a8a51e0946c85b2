package com.seltatra.gaia.client.init;

import android.app.Application;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.report.ErrorReporter;

/**
 * Sets up a guest Application right after it is made, before its onCreate: an uncaught exception
 * in the guest is reported to the supervisor's "guest_crash" service, then handled as before.
 */
public final class ApplicationInitializer {

    private ApplicationInitializer() {
    }

    public static void init(final Application application) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                ErrorReporter.get().reportCrash(e, application.getPackageName(),
                        ClientEnvironment.get().getProcessName(), "GUEST_CRASH", null);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
