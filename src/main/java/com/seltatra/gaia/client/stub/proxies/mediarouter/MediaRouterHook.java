package com.seltatra.gaia.client.stub.proxies.mediarouter;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The media router service (from KitKat, before media sessions): the app registers as a client as the host.
 */
public class MediaRouterHook extends SystemServiceHook {

    public MediaRouterHook() {
        super("media_router", "android.media.IMediaRouterService");
        add(Rules.user("registerClientAsUser", -1));
        host("registerRouter2", "registerManager");
    }
}
