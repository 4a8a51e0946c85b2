/*
 * Holds the process-wide content service instance, which init creates. getInstance returns null
 * until init has run, and the context passed to init is not kept.
 */
package com.seltatra.gaia.server.content;

import android.content.Context;

import com.seltatra.gaia.server.interfaces.IContentService;

/**
 * The "content" service: guest content sync.
 */
public class GaiaContentService extends IContentService.Stub {

    private static GaiaContentService sInstance;

    public static void init(Context context) {
        sInstance = new GaiaContentService();
    }

    public static GaiaContentService getInstance() {
        return sInstance;
    }
}
