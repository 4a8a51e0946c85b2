package com.seltatra.gaia.client.hook.provider;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.base.HookHandle;
import com.seltatra.gaia.client.hook.base.HookRegistry;
import com.seltatra.gaia.client.stub.proxies.Rules;

/**
 * Wraps an IContentProvider of another app so the guest's calls reach it with the host's package
 * name as the calling package; a badge set through a launcher's provider becomes the guest's badge.
 */
public class ProviderHookFactory {

    private static final HookRegistry hooks = new HookRegistry();

    static {
        for (String name : new String[]{"query", "getType", "insert", "bulkInsert", "delete",
                "update", "openFile", "openAssetFile", "openTypedAssetFile", "applyBatch", "call",
                "canonicalize", "uncanonicalize", "refresh"}) {
            hooks.addHook(Rules.badgeProvider(name));
        }
    }

    /**
     * An external provider gets the proxy; any other is returned as it is.
     */
    public static IInterface createProxy(boolean external, String authority, IInterface provider) {
        return external ? new ProviderHandle(provider).getProxy() : provider;
    }

    private static class ProviderHandle extends HookHandle<IInterface> {
        ProviderHandle(IInterface provider) {
            super(hooks, provider);
        }
    }
}
