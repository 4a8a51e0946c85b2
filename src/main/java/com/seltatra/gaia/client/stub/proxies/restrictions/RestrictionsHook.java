package com.seltatra.gaia.client.stub.proxies.restrictions;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The restrictions service (from Lollipop): the app's restrictions are asked for as the host.
 */
public class RestrictionsHook extends SystemServiceHook {

    public RestrictionsHook() {
        super("restrictions", "android.content.IRestrictionsManager");
        host("getApplicationRestrictions", "hasRestrictionsProvider", "requestPermission", "createLocalApprovalIntent");
    }
}
