package com.seltatra.gaia.client.stub.proxies.content;

import com.seltatra.gaia.client.stub.proxies.Rules;
import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The content service (observers and sync): calls are made as the host and for the host's user.
 */
public class ContentProviderHook extends SystemServiceHook {

    public ContentProviderHook() {
        super("content", "android.content.IContentService");
        add(Rules.user("registerContentObserver", 3), Rules.user("notifyChange", 4), Rules.user("requestSync", -1),
                Rules.user("sync", -1), Rules.user("syncAsUser", -2), Rules.user("getSyncAutomaticallyAsUser", -1),
                Rules.user("setSyncAutomaticallyAsUser", -2), Rules.user("getIsSyncableAsUser", -1));
    }
}
