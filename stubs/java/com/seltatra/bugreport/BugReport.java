// Stand-in for the maker's bug reporting library: hands out the app's one reporter.
package com.seltatra.bugreport;

import android.content.Context;

import com.seltatra.bugreport.commons.BugReporter;

import java.io.File;

public class BugReport {
    private static BugReporter reporter;

    /** Reports go to files/bug_reports/ in the app's private storage. */
    public static synchronized BugReporter getReporter(Context context) {
        if (reporter == null) {
            reporter = new BugReporter(new File(context.getFilesDir(), "bug_reports"));
        }
        return reporter;
    }
}
