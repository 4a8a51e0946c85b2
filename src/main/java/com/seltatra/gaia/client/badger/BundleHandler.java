package com.seltatra.gaia.client.badger;

import android.content.Intent;
import android.os.Bundle;

import com.seltatra.gaia.remote.BadgerInfo;

/**
 * Reads a launcher's badge broadcast: its action, and the extras that carry the package (or a
 * "package/class" component) and the count, as an int or as text. A broadcast without the count
 * gives no badge; one without the package gives a badge for the sending guest.
 */
public abstract class BundleHandler {

    private final String action;
    private final String packageKey;
    private final String countKey;

    protected BundleHandler(String action, String packageKey, String countKey) {
        this.action = action;
        this.packageKey = packageKey;
        this.countKey = countKey;
    }

    public String getAction() {
        return action;
    }

    public BadgerInfo handle(Intent intent) {
        return toBadger(intent.getExtras(), packageKey, countKey);
    }

    static BadgerInfo toBadger(Bundle extras, String packageKey, String countKey) {
        Object count = extras == null ? null : extras.get(countKey);
        if (count == null) {
            return null;
        }
        BadgerInfo info = new BadgerInfo();
        info.packageName = packageOf(extras.get(packageKey));
        try {
            info.badgerCount = Integer.parseInt(String.valueOf(count).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }

    /** A flattened component names its package before the "/". */
    static String packageOf(Object value) {
        if (value == null) {
            return null;
        }
        String name = String.valueOf(value);
        int slash = name.indexOf('/');
        return slash < 0 ? name : name.substring(0, slash);
    }
}
