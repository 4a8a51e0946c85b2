/*
 * Scans the packages installed on the device and turns each visible one with an APK path into an
 * AppCandidate for the picker. loadApps runs the scan from observeInstalledApps on an io thread
 * and hands the list to the callback on the main thread. For each package, AppManager is asked
 * whether it already knows it under user 0, which sets cloneCount. Any error is logged inside the
 * scan and nothing is emitted, so the callback then never hears back.
 */
package com.seltatra.hide.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.seltatra.gaia.PackageFlags;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.gaia.helper.utils.PackageUtils;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.hide.bean.AppCandidate;
import com.seltatra.hide.contract.picker.AppLoader;
import com.seltatra.hide.contract.picker.AppPickerCallback;
import com.seltatra.hide.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppLoader implements AppLoader {
    private static final String TAG = Logger.buildTagForClass(InstalledAppLoader.class);

    private Context context;

    public InstalledAppLoader(Context context) {
        this.context = context;
    }

    /**
     * Negates PackageUtils.isUserPackage and logs each decision with the package name.
     */
    private static boolean isSystemPackage(PackageInfo pkgInfo) {
        boolean isSystem = !PackageUtils.isUserPackage(pkgInfo.packageName);
        LogUtils.debug(TAG, "app(" + pkgInfo.packageName + ") isSystemPkg: " + isSystem);
        return isSystem;
    }

    /**
     * The scan catches its own errors and emits nothing on failure, so the empty onError is never
     * reached from there and callback.onAppsLoaded is then not called.
     */
    @Override
    public void loadApps(final AppPickerCallback callback) {
        observeInstalledApps().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<AppCandidate>>() {
            @Override
            public void onNext(List<AppCandidate> candidates) {
                deliver(candidates);
            }

            private void deliver(List<AppCandidate> candidates) {
                callback.onAppsLoaded(candidates);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Does nothing, so a scan already running still delivers its list to the callback.
     */
    @Override
    public void stop(AppPickerCallback callback) {

    }

    /**
     * Each subscription runs a fresh scan on whatever scheduler it is subscribed on, emitting one
     * list and then completing.
     */
    Observable<List<AppCandidate>> observeInstalledApps() {
        return Observable.create(new ObservableOnSubscribe<List<AppCandidate>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppCandidate>> emitter) {
                Log.d(TAG, "subscribe list apps");

                try {
                    List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
                    List<AppCandidate> apps = new ArrayList<>();

                    for (PackageInfo pkgInfo : installedPackages) {

                        // Packages are skipped when PackageUtils says they are not visible, and
                        // again below when no APK path can be found.
                        if (!PackageUtils.isVisibleApp(pkgInfo.applicationInfo)) {
                            continue;
                        }

                        ApplicationInfo appInfo = pkgInfo.applicationInfo;
                        String apkPath = PackageFlags.getApkPath(appInfo);
                        if (apkPath == null) {
                            continue;
                        }

                        AppCandidate app = new AppCandidate();
                        app.packageName = pkgInfo.packageName;
                        // Every candidate starts enabled.
                        app.enabled = true;
                        app.apkPath = apkPath;
                        try {
                            app.icon = appInfo.loadIcon(context.getPackageManager());
                            app.name = appInfo.loadLabel(context.getPackageManager());
                        } catch (Throwable e) {
                            ErrorReporter.getInstance().report(e, app.packageName, "main", "LOAD_ICON_ERROR", null);
                            throw e;
                        }

                        // cloneCount keeps its default unless AppManager already knows the package
                        // under user 0. For example, if getInstalledUsers returns two entries,
                        // cloneCount is 2.
                        GuestAppInfo guestInfo = AppManager.getInstance().getAppInfo(pkgInfo.packageName, 0);
                        if (guestInfo != null) {
                            app.cloneCount = guestInfo.getInstalledUsers().length;
                        }

                        apps.add(app);
                    }

                    emitter.onNext(apps);
                    emitter.onComplete();
                } catch (Throwable e) {
                    Log.e(TAG, "subscribe loadGalleryAsync apps ", e);
                }
            }
        });

    }
}
