/*
 * Storage-stats calls split two ways: package and per-user queries go through Rules.user, each
 * with its own argument position, while the uid, quota and byte-count queries are made through
 * host().
 */
package com.seltatra.gaia.client.stub.proxies.storage;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The storage-stats service: the app's own usage is asked as the host.
 */
public class StorageHook extends SystemServiceHook {

    public StorageHook() {
        super("storagestats", "android.app.usage.IStorageStatsManager");
        add(Rules.user("queryStatsForPackage", 2), Rules.user("queryStatsForUser", 1), Rules.user("queryExternalStatsForUser", 1));
        host("queryStatsForUid", "isQuotaSupported", "isReservedSupported", "getTotalBytes", "getFreeBytes", "getCacheBytes");
    }
}
