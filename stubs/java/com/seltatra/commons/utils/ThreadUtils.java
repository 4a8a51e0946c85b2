// Stand-in for the maker's common library: thread checks.
package com.seltatra.commons.utils;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
