package com.seltatra.gaia.client.stub.proxies.search;

import com.seltatra.gaia.client.stub.proxies.SystemServiceHook;

/**
 * The search service: the searchable info and activities the app looks up are looked up as the host's user.
 */
public class SearchHook extends SystemServiceHook {

    public SearchHook() {
        super("search", "android.app.ISearchManager");
        host("getSearchableInfo", "getGlobalSearchActivity", "getWebSearchActivity", "launchAssist");
    }
}
