/*
 * Receives reports over the IBugReporter binder interface, logs each one as a warning and keeps it
 * in memory in arrival order. report joins the key, package, process, extra bundle and stack trace
 * into one string. getReports hands out a copy. Both methods synchronize on the instance, so a
 * copy never catches a half-added report.
 */
package com.seltatra.gaia.server;

import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.interfaces.IBugReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "bug_reporter" service: keeps the reports the engine's processes send.
 */
public class BugReporterService extends IBugReporter.Stub {

    private static final String TAG = LogTags.tagOf(BugReporterService.class);

    private static final BugReporterService INSTANCE = new BugReporterService();

    private final List<String> reports = new ArrayList<>();

    public static BugReporterService getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void report(String packageName, String processName, String key, String stackTrace, Bundle extra) {
        String report = key + " pkg=" + packageName + " process=" + processName + " extra=" + extra + "\n" + stackTrace;
        Logger.warn(TAG, report);
        reports.add(report);
    }

    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }
}
