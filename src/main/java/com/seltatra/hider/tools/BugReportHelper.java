/*
 * Passes a context to the bug report library and returns the reporter that the gallery
 * configuration receives.
 */
package com.seltatra.hider.tools;

import android.content.Context;

import com.seltatra.bugreport.BugReport;
import com.seltatra.bugreport.commons.BugReporter;

public class BugReportHelper {

    public static BugReporter getBugReporter(Context context) {
        return BugReport.getReporter(context);
    }
}
