/*
 * Binds the callback and jobId fields of JobParameters by name; tryNake leaves both null silently
 * when the class is absent.
 */
package com.seltatra.gaia.naked.victims.android.app.job;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedObject;
import com.seltatra.gaia.naked.utils.NakedUtils;

public class JobParametersN {

    public static class G {
        public static Class<?> ORG_CLASS = NakedUtils.tryNake(G.class, "android.app.job.JobParameters");

        public static NakedObject<IBinder> callback;
        public static NakedObject<Integer> jobId;
    }
}
