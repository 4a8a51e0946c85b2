package com.seltatra.gaia.helper.compat;

import android.os.Process;

/**
 * Settings of the supervisor process once its services run.
 */
public final class SupervisorCompat {

    private SupervisorCompat() {
    }

    /** Every guest waits on the supervisor's binder calls, so it runs at foreground priority. */
    public static void apply() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
    }
}
