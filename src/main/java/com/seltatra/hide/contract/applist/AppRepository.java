package com.seltatra.hide.contract.applist;

import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.bean.AppInfoImportedGuest;

/**
 * The clones the engine holds, kept in step with its install and remove events.
 */
public interface AppRepository {
    void registerListener();

    AppInfoImportedGuest findApp(String packageName);

    void installApp(AppCandidate candidate);

    void syncHiddenState(String packageName);
}
