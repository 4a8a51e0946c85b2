package com.seltatra.hide.contract.applist;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.bean.AppEntry;
import com.seltatra.hide.bean.AppListItem;

import java.util.List;

/**
 * The home grid's presenter: loads and tracks the clones, installs, launches and hides them, and
 * adds or removes their launcher shortcuts.
 */
public interface AppListPresenter {
    void loadApps();

    void onAppsLoaded(List<AppEntry> apps, Throwable throwable);

    void onAppInstalled(AppEntry entry);

    void onAppUpdated(AppEntry entry);

    void onAppRemoved(AppEntry entry);

    void onInstallResult(AppProceedInfo info, String message);

    void launchApp(AppListItem item, LaunchCallback callback);

    void enableApp(AppListItem item);

    void installApp(AppCandidate candidate);

    void removeShortcut(AppListItem item);

    void addShortcut(AppListItem item);

    /**
     * Told when a clone could not be started; the code is the engine's negative launch result.
     */
    interface LaunchCallback {
        void onLaunchFailed(int code);
    }
}
