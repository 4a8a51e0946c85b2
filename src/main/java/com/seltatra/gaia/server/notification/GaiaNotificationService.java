/*
 * Holds the process-wide notification service instance. init creates it without keeping the
 * context, and getInstance returns null before init.
 */
package com.seltatra.gaia.server.notification;

import android.content.Context;

import com.seltatra.gaia.server.interfaces.INotificationService;

/**
 * The "notification" service: guest notifications.
 */
public class GaiaNotificationService extends INotificationService.Stub {

    private static GaiaNotificationService sInstance;

    public static void init(Context context) {
        sInstance = new GaiaNotificationService();
    }

    public static GaiaNotificationService getInstance() {
        return sInstance;
    }
}
