package com.seltatra.gaia.client.stub.proxies.lollipopsystem;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The restrictions service (from Lollipop): the app's restrictions are asked for as the host.
 */
public class LollipopSystemHook extends SystemServiceHook {

    public LollipopSystemHook() {
        super("restrictions", "android.content.IRestrictionsManager");
        host("getApplicationRestrictions", "hasRestrictionsProvider", "requestPermission", "createLocalApprovalIntent");
    }
}
