package com.seltatra.hide.contract.applist;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.hide.bean.AppEntry;
import com.seltatra.hide.bean.AppListItem;

import java.util.List;

/**
 * The home grid as its presenter sees it; every call comes on the UI thread.
 */
public interface AppListView {
    void showApps(List<AppListItem> apps);

    void showError(Throwable throwable);

    void addApp(AppEntry entry);

    void updateApp(AppEntry entry);

    void removeApp(AppEntry entry);

    void showInstallResult(AppProceedInfo info, String message);
}
