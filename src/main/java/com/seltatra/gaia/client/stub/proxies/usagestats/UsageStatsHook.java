package com.seltatra.gaia.client.stub.proxies.usagestats;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The usage-stats service: the app's own usage and standby state are asked as the host.
 */
public class UsageStatsHook extends SystemServiceHook {

    public UsageStatsHook() {
        super("usagestats", "android.app.usage.IUsageStatsManager");
        add(Rules.user("queryUsageStats", -1), Rules.user("queryConfigurationStats", -1), Rules.user("queryEventStats", -1),
                Rules.user("isAppInactive", 1), Rules.user("getAppStandbyBucket", -1));
        host("queryEvents", "queryEventsForPackage", "reportChooserSelection");
    }
}
