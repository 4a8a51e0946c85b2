package com.seltatra.gaia.client.badger;

import android.app.Notification;

import com.seltatra.gaia.remote.BadgerInfo;

/**
 * A notification's number is the count launchers badge with; a notification without one gives no
 * badge.
 */
public class NotificationParser {

    public BadgerInfo parse(String packageName, Notification notification) {
        if (notification.number <= 0) {
            return null;
        }
        BadgerInfo info = new BadgerInfo();
        info.packageName = packageName;
        info.badgerCount = notification.number;
        return info;
    }
}
