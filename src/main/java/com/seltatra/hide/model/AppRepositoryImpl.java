/*
 * Keeps an in-memory list of guest apps, split into installed entries and pending entries built
 * from proceed info, and reports each change to the AppListPresenter. registerListener hooks one
 * ProceedCallback into AppManager: onProceedFinished rebuilds both maps in full, while
 * onProceedStart and onProceedEnd apply changes for a single package. Every read or write of the
 * two maps happens under one read-write lock, with the callbacks taking the write lock and findApp
 * the read lock. installApp runs the install on an io thread and hands the result to the presenter
 * on the main thread.
 */
package com.seltatra.hide.model;

import android.content.Context;

import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.invocation.ProceedCallback;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.bean.AppEntry;
import com.seltatra.hide.bean.AppInfoImportedGuest;
import com.seltatra.hide.bean.PendingApp;
import com.seltatra.hide.contract.applist.AppListPresenter;
import com.seltatra.hide.contract.applist.AppRepository;
import com.seltatra.hide.rx.SimpleObserver;
import com.seltatra.hide.tracking.InstallTracker;
import com.seltatra.hide.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AppRepositoryImpl implements AppRepository {
    private static final String TAG = Logger.buildTagForClass(AppRepositoryImpl.class);
    /**
     * Guards installedApps and pendingApps together, so a rebuild is never seen half done.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Keyed by package name and filled from GuestAppInfo in onProceedFinished and onProceedEnd.
     */
    private final HashMap<String, AppInfoImportedGuest> installedApps = new HashMap<String, AppInfoImportedGuest>();
    /**
     * Keyed by apkInfo.pkgName; entries are added for actions 1 and 2 and leave in onProceedEnd.
     */
    private final HashMap<String, PendingApp> pendingApps = new HashMap<String, PendingApp>();
    private Context context;
    private AppListPresenter presenter;

    /**
     * The presenter receives every callback, and the context is used to build entries and load
     * pending icons.
     */
    public AppRepositoryImpl(Context context, AppListPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * AppListPresenterImpl calls this from a new background thread, and each call registers a
     * further callback. If registration itself throws, the error goes to onAppsLoaded with a null
     * list.
     */
    @Override
    public void registerListener() {
        try {
            AppManager.getInstance().registerCallback(new ProceedCallback() {
                @Override
                public void onProceedFinished(List<GuestAppInfo> guestApps, List<AppProceedInfo> proceedInfos, Throwable ex) {
                    // A failed batch reaches the presenter as a null list plus the error, and both
                    // maps keep their previous contents.
                    if (ex != null) {
                        presenter.onAppsLoaded(null, ex);
                        return;
                    }

                    // Full rebuild: both maps are cleared and refilled. Installed apps are added
                    // first, then proceed entries override them. Actions 2 and 3 drop the
                    // installed entry, and actions 1 and 2 add a pending one. For example, a
                    // package listed in guestApps with action 2 in proceedInfos ends up only in
                    // pendingApps.
                    // The entries list holds installed apps first, then pending ones.
                    Lock lock = rwLock.writeLock();
                    lock.lock();
                    try {
                        installedApps.clear();
                        pendingApps.clear();

                        // Installed entries are keyed by ginf.packageName, while proceed entries
                        // use apkInfo.pkgName, so an override only takes effect when the two
                        // strings match.
                        for (GuestAppInfo ginf : guestApps) {
                            AppInfoImportedGuest app = new AppInfoImportedGuest(context, ginf);
                            installedApps.put(ginf.packageName, app);
                        }

                        for (AppProceedInfo pinf : proceedInfos) {
                            if (pinf.action == 2
                                    || pinf.action == 3) {
                                installedApps.remove(pinf.apkInfo.pkgName);
                            }
                            if (pinf.action == 1
                                    || pinf.action == 2) {
                                PendingApp pending = createPendingApp(context, pinf);
                                pendingApps.put(pinf.apkInfo.pkgName, pending);
                            }
                        }

                        List<AppEntry> entries = new LinkedList<>();
                        entries.addAll(installedApps.values());
                        entries.addAll(pendingApps.values());
                        // The presenter is called while the write lock is still held;
                        // AppListPresenterImpl only posts a Runnable to the UI thread, so view
                        // work runs after the lock is released.
                        presenter.onAppsLoaded(entries, null);
                    } catch (Throwable e) {
                        presenter.onAppsLoaded(null, e);
                    } finally {
                        lock.unlock();
                    }
                }

                // Handles the start of one proceed. A null apkInfo is ignored before any locking.
                @Override
                public void onProceedStart(AppProceedInfo pinf) {
                    if (pinf.apkInfo == null) {
                        // ATTENTION what the bloody hell are we proceeding ?
                        return;
                    }

                    Lock lock = rwLock.writeLock();
                    lock.lock();

                    try {
                        LogUtils.debug(TAG, "start proceed apk(%s): %d", pinf.apkInfo.pkgName, pinf.action);
                        PendingApp pending = pendingApps.get(pinf.apkInfo.pkgName);

                        // A pending entry already exists, so a repeated start neither adds a
                        // duplicate nor notifies twice; the finally block still unlocks.
                        if (pending != null) {
                            return;
                        }

                        // For example, action 2 on an installed package moves it out of
                        // installedApps into a new pending entry and reports onAppUpdated. Action
                        // 3 reports onAppRemoved only if the package was installed, and any other
                        // action changes nothing.
                        switch (pinf.action) {
                            case 1: {
                                pending = createPendingApp(context, pinf);
                                pendingApps.put(pinf.apkInfo.pkgName, pending);
                                presenter.onAppInstalled(pending);
                                break;
                            }
                            case 2: {
                                installedApps.remove(pinf.apkInfo.pkgName);
                                pending = createPendingApp(context, pinf);
                                pendingApps.put(pinf.apkInfo.pkgName, pending);
                                presenter.onAppUpdated(pending);
                                break;
                            }
                            case 3: {
                                AppInfoImportedGuest app = installedApps.remove(pinf.apkInfo.pkgName);
                                if (app == null) {
                                    break;
                                }
                                presenter.onAppRemoved(app);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                // Handles the end of one proceed, and only when a pending entry exists for the
                // package. Actions other than 1 and 2 leave that entry in place.
                @Override
                public void onProceedEnd(AppProceedInfo pinf) {
                    if (pinf.apkInfo == null) {
                        // ATTENTION what the bloody hell are we proceeding ?
                        return;
                    }

                    Lock lock = rwLock.writeLock();
                    lock.lock();
                    try {
                        PendingApp pending = pendingApps.get(pinf.apkInfo.pkgName);

                        if (pending == null) {
                            return;
                        }

                        switch (pinf.action) {
                            case 1:
                            case 2: {
                                // A null result for user 0 means the package is no longer known,
                                // so the pending entry is dropped and reported as removed instead
                                // of being promoted.
                                GuestAppInfo ginf = AppManager.getInstance().getAppInfo(pinf.apkInfo.pkgName, 0);
                                if (ginf == null) {
                                    pendingApps.remove(pinf.apkInfo.pkgName);
                                    presenter.onAppRemoved(pending);
                                    break;
                                }
                                AppInfoImportedGuest app = new AppInfoImportedGuest(context, ginf);
                                pendingApps.remove(pinf.apkInfo.pkgName);
                                // The pending entry is replaced by an installed one keyed by
                                // ginf.packageName, and the view is told through onAppUpdated
                                // rather than onAppInstalled.
                                installedApps.put(ginf.packageName, app);
                                presenter.onAppUpdated(app);
                                break;
                            }

                            default: {

                            }
                        }

                    } finally {
                        lock.unlock();
                    }
                }
            });
        } catch (Throwable e) {
            presenter.onAppsLoaded(null, e);
        }
    }

    /**
     * Copies the package name, label and icon from apkInfo, which must be non-null. The start and
     * end callbacks check for null first, but onProceedFinished does not, so a null there surfaces
     * as a load error.
     */
    private PendingApp createPendingApp(Context context, AppProceedInfo pinf) {
        PendingApp pending = new PendingApp();
        pending.setPackageName(pinf.apkInfo.pkgName);
        pending.setName(pinf.apkInfo.getName());
        pending.setIcon(pinf.apkInfo.getIconDrawable(context));
        return pending;
    }

    /**
     * Looks only at installed entries, so pending or unknown packages give null. The read lock
     * allows concurrent lookups but waits for a rebuild to finish.
     */
    @Override
    public AppInfoImportedGuest findApp(String packageName) {
        Lock lock = rwLock.readLock();
        lock.lock();
        try {
            return installedApps.get(packageName);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Emits a single result and no completion. The presenter gets the candidate's name as a
     * string, or its package name when the name is null.
     */
    @Override
    public void installApp(final AppCandidate candidate) {
        Observable.create(new ObservableOnSubscribe<AppProceedInfo>() {
            @Override
            public void subscribe(ObservableEmitter<AppProceedInfo> emitter) {
                emitter.onNext(doInstall(candidate));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleObserver<AppProceedInfo>() {
            @Override
            public void onNext(AppProceedInfo aResult) {
                deliverResult(aResult);
            }

            private void deliverResult(AppProceedInfo result) {
                presenter.onInstallResult(result, candidate.name != null ? candidate.name.toString() : candidate.packageName);
            }

        });
    }

    /**
     * Calls AppManager.uninstall for the package and records the returned flag against the current
     * user id. Neither map changes here, so the list only changes through the callbacks.
     */
    @Override
    public void syncHiddenState(String packageName) {
        boolean shouldHide = AppManager.getInstance().uninstall(packageName);
        InstallTracker.getInstance().trackHidden(ClientEnvironment.getInstance().getCurrentUserId(), packageName, shouldHide);
    }

    /**
     * Runs on the io scheduler from installApp. The success flag is tracked for the current user
     * before the result is returned.
     */
    private AppProceedInfo doInstall(AppCandidate candidate) {
        Logger.verbose(TAG, "enter installGuestAppForSingleUser packageName=" + candidate.packageName);
        // The cost in milliseconds covers both installPackage and trackInstall. For example, a
        // start at 1000 and an end at 1250 log a cost of 250.
        long start = System.currentTimeMillis();
        AppProceedInfo result = AppManager.getInstance().installPackage(candidate.apkPath, 68);
        InstallTracker.getInstance().trackInstall(ClientEnvironment.getInstance().getCurrentUserId(), candidate.packageName, result.isSuccess());
        long cost = System.currentTimeMillis() - start;
        Logger.verbose(TAG, String.format("finish install (%s) cost (%d)", candidate.packageName, cost));
        return result;
    }

}
