package com.seltatra.gaia.server.interfaces;

import android.os.Bundle;

// The "bug_reporter" (reports) and "guest_crash" (crashes) services keep what ErrorReporter sends.
oneway interface IBugReporter {
    void report(String packageName, String processName, String key, String stackTrace, in Bundle extra);
}
