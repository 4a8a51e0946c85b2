package com.seltatra.gaia.client.core.proceed;

import android.app.Application;

/** Told before and after a guest Application's onCreate runs. */
public interface ProceedListener {
    void beforeApplicationCreate(Application application);

    void afterApplicationCreate(Application application);
}
