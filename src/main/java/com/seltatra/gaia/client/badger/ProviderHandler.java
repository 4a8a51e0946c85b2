package com.seltatra.gaia.client.badger;

import android.content.ContentValues;
import android.os.Bundle;

import com.seltatra.gaia.remote.BadgerInfo;

/**
 * Reads a launcher's badge provider call: insert/update values, or the extras of a call, whose
 * keys carry the package (or a "package/class" tag) and the count. getUri is what BadgerManager
 * matches: the provider's uri, or content://method/method for a call.
 */
public abstract class ProviderHandler {

    private final String uri;
    private final String packageKey;
    private final String countKey;

    protected ProviderHandler(String uri, String packageKey, String countKey) {
        this.uri = uri;
        this.packageKey = packageKey;
        this.countKey = countKey;
    }

    public String getUri() {
        return uri;
    }

    public BadgerInfo handle(String methodName, Object... args) {
        Bundle extras = null;
        for (Object arg : args) {
            if (arg instanceof Bundle) {
                extras = (Bundle) arg;
            } else if (arg instanceof ContentValues) {
                ContentValues values = (ContentValues) arg;
                extras = new Bundle();
                for (String key : values.keySet()) {
                    extras.putString(key, values.getAsString(key));
                }
            }
        }
        return BundleHandler.toBadger(extras, packageKey, countKey);
    }

    @Override
    public String toString() {
        return uri;
    }
}
