/*
 * Connects the app list view to an AppRepositoryImpl, which is built with this presenter so that
 * its callbacks come back here. Repository events are filtered down to user packages and each view
 * call is posted to the activity's UI thread, since the callbacks arrive on other threads. It also
 * launches guest apps, enables them, starts installs, and adds or removes their shortcuts, with
 * launches and shortcuts using user id 0.
 */
package com.seltatra.hide.presenter;

import android.app.Activity;
import android.graphics.Bitmap;

import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.helper.utils.PackageUtils;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.bean.AppEntry;
import com.seltatra.hide.bean.AppInfoImportedGuest;
import com.seltatra.hide.bean.AppListItem;
import com.seltatra.hide.contract.applist.AppListPresenter;
import com.seltatra.hide.contract.applist.AppListView;
import com.seltatra.hide.contract.applist.AppRepository;
import com.seltatra.hide.model.AppRepositoryImpl;
import com.seltatra.hide.ui.acitivity.LoadingActivity;
import com.seltatra.hide.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class AppListPresenterImpl implements AppListPresenter {
    private static final String TAG = Logger.buildTagForClass(AppListPresenterImpl.class);
    private Activity activity;
    private AppListView view;
    private AppRepository repository;

    public AppListPresenterImpl(Activity activity, AppListView view) {
        this.activity = activity;
        this.view = view;
        repository = new AppRepositoryImpl(activity, this);
    }

    @Override
    public void loadApps() {
        // registerListener runs on a new plain thread, so loadApps returns at once and results
        // arrive later through onAppsLoaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                repository.registerListener();
            }
        }).start();
    }

    @Override
    public void onAppsLoaded(final List<AppEntry> apps, final Throwable throwable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is only read when throwable is null; the repository passes a null list
                // together with every error.
                if (throwable == null) {
                    List<AppListItem> list = new LinkedList<>();
                    for (AppEntry entry : apps) {
                        // Entries whose package is not a user package are dropped, so the view
                        // only receives the rest.
                        if (!PackageUtils.isUserPackage(entry.getPackageName())) {
                            continue;
                        }
                        list.add(entry);
                    }
                    view.showApps(list);
                } else {
                    view.showError(throwable);
                }
            }
        });
    }

    @Override
    public void onAppInstalled(final AppEntry entry) {
        // The check runs on the calling thread before posting, so filtered entries never cause a
        // UI-thread task.
        if (!PackageUtils.isUserPackage(entry.getPackageName())) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.addApp(entry);
            }
        });
    }

    @Override
    public void onAppUpdated(final AppEntry entry) {
        if (!PackageUtils.isUserPackage(entry.getPackageName())) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.updateApp(entry);
            }
        });
    }

    @Override
    public void onAppRemoved(final AppEntry entry) {
        if (!PackageUtils.isUserPackage(entry.getPackageName())) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.removeApp(entry);
            }
        });
    }

    @Override
    public void onInstallResult(final AppProceedInfo info, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.showInstallResult(info, message);
            }
        });
    }

    /**
     * Only AppInfoImportedGuest items are launched; other items are ignored, and errors are logged
     * without calling the callback. The launched flag is reset before LoadingActivity starts.
     */
    @Override
    public void launchApp(AppListItem item, LaunchCallback callback) {
        try {
            if (item instanceof AppInfoImportedGuest) {
                AppInfoImportedGuest app = (AppInfoImportedGuest) item;
                int userId = 0;
                app.launched = false;
                Logger.verbose(TAG, "to lunch " + app.getName());
                LoadingActivity.launch(activity, app, userId, callback);
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * The shortcut is added first, so if addShortcut throws, the hidden state is not synced
     * either; errors are only logged.
     */
    @Override
    public void enableApp(AppListItem item) {
        try {
            addShortcut(item);
            if (item instanceof AppInfoImportedGuest) {
                repository.syncHiddenState(((AppInfoImportedGuest) item).getPackageName());
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public void installApp(AppCandidate candidate) {
        repository.installApp(candidate);
    }

    /**
     * Only guest apps lose a shortcut, under user 0; other entries and non-entries are ignored.
     */
    @Override
    public void removeShortcut(AppListItem item) {
        if (item instanceof AppEntry) {
            AppEntry app = (AppEntry) item;
            ClientComponentInstaller.Customizer customizer = createIconProvider(app);
            if (app instanceof AppInfoImportedGuest) {
                AppManager.getInstance().removeShortcut(0, app.getPackageName(), customizer);
            }
        }
    }

    @Override
    public void addShortcut(AppListItem item) {
        if (item instanceof AppEntry) {
            AppEntry app = (AppEntry) item;
            ClientComponentInstaller.Customizer customizer = createIconProvider(app);
            if (app instanceof AppInfoImportedGuest) {
                AppManager.getInstance().installShortcut(0, app.getPackageName(), customizer);
            }
        }
    }

    /**
     * The icon comes from ClientComponentInstaller by package name and drawNoBg, ignoring the
     * bitmap passed in, while the label is returned unchanged.
     */
    private ClientComponentInstaller.Customizer createIconProvider(final AppEntry app) {
        return new ClientComponentInstaller.Customizer() {
            @Override
            public Bitmap customizeIcon(Bitmap bitmap, boolean drawNoBg) {
                return ClientComponentInstaller.getInstance().getIcon(app.getPackageName(), drawNoBg);
            }

            @Override
            public String customizeLabel(String name) {
                return name;
            }
        };
    }
}
