// Stand-in for the maker's bug reporting library: keeps each report as a text file (what happened
// and the stack trace) in its folder, and logs it under the tag "BugReporter".
package com.seltatra.bugreport.commons;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class BugReporter {
    private static final String TAG = "BugReporter";
    private final File dir;

    public BugReporter(File dir) {
        this.dir = dir;
    }

    public void report(String message, Throwable error) {
        Log.e(TAG, message, error);
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".txt")))) {
            out.println(message);
            error.printStackTrace(out);
        } catch (IOException e) {
            Log.e(TAG, "report not kept", e);
        }
    }
}
