package com.seltatra.gaia.client.stub.proxies.notification;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The notification service: notifications and channels are posted and read as the host, for the
 * host's user; a guest's notification is posted as the guest notification mode says, under a
 * tag of its package and virtual user, and its cancel-all cancels only those under its tag.
 */
public class NotificationHook extends SystemServiceHook {

    public NotificationHook() {
        super("notification", "android.app.INotificationManager");
        add(Rules.notification("enqueueNotificationWithTag", -1), Rules.notificationTag("cancelNotificationWithTag", -1),
                Rules.notificationCancelAll("cancelAllNotifications"), Rules.user("getNotificationChannel", 1));
        host("areNotificationsEnabled", "areNotificationsEnabledForPackage", "createNotificationChannels",
                "createNotificationChannelGroups", "deleteNotificationChannel", "getNotificationChannels",
                "getActiveNotifications", "getNotificationChannelGroups", "getImportance", "setNotificationsEnabledForPackage");
    }
}
