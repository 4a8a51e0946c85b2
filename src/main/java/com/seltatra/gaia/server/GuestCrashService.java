package com.seltatra.gaia.server;

/**
 * The "guest_crash" service: keeps the crashes the guests report.
 */
public class GuestCrashService extends BugReporterService {

    private static final GuestCrashService INSTANCE = new GuestCrashService();

    public static GuestCrashService getInstance() {
        return INSTANCE;
    }
}
