package com.seltatra.gaia.client.stub.proxies.tv;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The TV input service: inputs are listed and sessions made for the host's user.
 */
public class TvHook extends SystemServiceHook {

    public TvHook() {
        super("tv_input", "android.media.tv.ITvInputManager");
        add(Rules.user("getTvInputList", -1), Rules.user("getTvInputInfo", -1), Rules.user("getTvContentRatingSystemList", -1),
                Rules.user("registerCallback", -1), Rules.user("createSession", -1));
    }
}
