/*
 * Shows an "Opening …" splash with the app icon while a guest app is launched for a user id,
 * optionally after an interstitial ad. The static launch entry either waits for the ad to end or
 * goes straight to launchFakeActivity. That method packs the package name, the guest launch intent
 * and the user id into an intent for this activity, and parks the caller's callback in a static
 * field. onCreate reads those extras and startAppLaunch runs the launch off the main thread. The
 * screen finishes when the app reports it opened or when the launch call returns. onDestroy turns
 * launchValid and the home/recents flags into a failed/canceled/success report.
 */
package com.seltatra.hide.ui.acitivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.ads.commons2.common.AdCallback;
import com.seltatra.tracker.ActivityTracker;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.invocation.ClientComponentInstaller;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.shortcut.AppManager;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.hide.ads.AdManager;
import com.seltatra.hide.bean.AppInfoImportedGuest;
import com.seltatra.hide.contract.applist.AppListPresenter;
import com.seltatra.hide.tracking.InstallTracker;
import com.seltatra.hide.util.AppSettings;
import com.seltatra.hider.vault.VaultManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class LoadingActivity extends AppCompatActivity {
    private static final String TAG = com.seltatra.hide.util.Logger.buildTagForClass(LoadingActivity.class);
    private static final String EXTRA_INTENT = "KEY_INTENT";
    private static final String EXTRA_USER = "KEY_USER";

    /**
     * The field is static because it is set before this activity exists and read by the instance
     * that starts. Each launchFakeActivity call overwrites it, so only the latest caller is
     * notified.
     */
    private static AppListPresenter.LaunchCallback launchCallback;
    private static final String EXTRA_MODEL_ARGUMENT = "MODEL_ARGUMENT";

    @SuppressWarnings("unused")
    private static final String EXTRA_TARGET_APP = "TARGET_APP";
    /**
     * The listener is registered per launch intent in startAppLaunch and closes the splash once
     * the guest app reports it has opened.
     */
    private final ClientComponentInstaller.AppOpenListener appOpenListener =
        new ClientComponentInstaller.AppOpenListener() {
            @Override
            public void onAppOpened(String packageName, int userId) {
                Logger.log(TAG, "onAppOpened pkg:", packageName);
                com.seltatra.hide.util.Logger.verbose("LJ_ onAppOpened");
                finish();
            }
        };
    /**
     * homeKeyPressed and recentAppsPressed are set only by CloseDialogReceiver. launchValid is
     * cleared on a missing app, a missing intent, a negative launch result or back press.
     * onDestroy reads all three flags.
     */
    private boolean homeKeyPressed = false;
    private boolean recentAppsPressed = false;
    private boolean launchValid = true;
    private ProgressBar loadingProgress;
    private CloseDialogReceiver closeDialogReceiver;
    /**
     * The package name comes from the MODEL_ARGUMENT extra and is reused in onDestroy for counters
     * and the open report.
     */
    String packageName;

    public static void launch(
        final Context start,
        AppInfoImportedGuest appInfoImportedGuest,
        final int userId,
        final AppListPresenter.LaunchCallback callback) {
        // When the ad manager reports loaded, the launch is deferred to the ad callback. Closed,
        // load error, canceled and failed each proceed to launch. onAdLoaded only shows the ad, so
        // the launch waits for it to close. Shown, clicked and impression do nothing.
        if (AdManager.getInstance().isLoaded()) {
            AdManager.getInstance().loadAd(new AdCallback() {
                @Override
                public void onAdClosed() {
                    // ad closed, launch the app
                    com.seltatra.hide.util.Logger.verbose(TAG, "ad closed");
                    launchFakeActivity(start, appInfoImportedGuest, userId, callback);
                }

                @Override
                public void onAdLoaded(final Object data) {
                    com.seltatra.hide.util.Logger.verbose(TAG, "loadAd succ. show");
                    AdManager.getInstance().showAd();
                }

                @Override
                public void onAdLoadError(final Object errCode) {
                    com.seltatra.hide.util.Logger.verbose(TAG, "loadAd err." + errCode);
                    launchFakeActivity(start, appInfoImportedGuest, userId, callback);
                }

                @Override
                public void onAdCanceled() {
                    com.seltatra.hide.util.Logger.verbose(TAG, "loadAd canceled");
                    launchFakeActivity(start, appInfoImportedGuest, userId, callback);
                }

                @Override
                public void onAdFailed(final Object errCode) {
                    com.seltatra.hide.util.Logger.verbose(TAG, "loadAd err." + errCode);
                    launchFakeActivity(start, appInfoImportedGuest, userId, callback);
                }

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdImpression() {
                }
            });
        } else {
            launchFakeActivity(start, appInfoImportedGuest, userId, callback);
        }
    }

    public static void launchFakeActivity(final Context start,
                                          AppInfoImportedGuest appInfoImportedGuest,
                                          final int userId,
                                          final AppListPresenter.LaunchCallback callback) {
        // A null launch intent means nothing is started and the callback is never stored or
        // invoked.
        Intent intent = AppManager.getInstance().getLaunchIntent(appInfoImportedGuest.getPackageName(), userId);
        if (intent != null) {
            Logger.logFormat(TAG, "LoadingActivity.launch() prepare to launch app with intent: %s", intent);
            // The callback is stored before startActivity so the new instance can reach it through
            // the static field.
            launchCallback = callback;
            Intent fakeIntent = new Intent(start, LoadingActivity.class);
            fakeIntent.putExtra(EXTRA_MODEL_ARGUMENT, appInfoImportedGuest.getPackageName());
            // NEW_TASK is required because start may be a non-Activity context, which cannot start
            // an activity without it.
            fakeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fakeIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            fakeIntent.putExtra(EXTRA_INTENT, intent);
            fakeIntent.putExtra(EXTRA_USER, userId);
            Logger.logFormat(TAG, "LoadingActivity.launch() start fake activity: %s", fakeIntent);
            start.startActivity(fakeIntent);
        }
    }

    public static void clearAdCallback() {
        AdManager.getInstance().loadAd((AdCallback) null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_loading);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_anim);

        Intent intent = getIntent();
        // The user id defaults to -1 when the extra is absent. The app info lookup below always
        // passes 0, not this id.
        int userId = intent.getIntExtra(EXTRA_USER, -1);
        packageName = intent.getStringExtra(EXTRA_MODEL_ARGUMENT);
        GuestAppInfo appInfo = AppManager.getInstance().getAppInfo(packageName, 0);
        if (appInfo != null) {
            guestInfo = new AppInfoImportedGuest(ClientEnvironment.getInstance().getContext(), appInfo);
        }
        ImageView iconView = (ImageView) findViewById(R.id.app_icon);
        if (guestInfo != null && guestInfo.icon != null) {
            iconView.setImageDrawable(guestInfo.icon);
        }
        // Without app info the screen is marked failed and closes at once, so onDestroy reports
        // "failed".
        if (null == guestInfo) {
            launchValid = false;
            finish();
            return;
        }

        TextView nameView = (TextView) findViewById(R.id.app_name);
        // Locale.ENGLISH fixes the formatting regardless of the device locale.
        nameView.setText(String.format(Locale.ENGLISH, "Opening %s...", guestInfo.name));

        Intent launchIntent = getIntent().getParcelableExtra(EXTRA_INTENT);
        // A missing launch intent marks the launch failed but returns without starting a launch, a
        // listener or a receiver. closeDialogReceiver therefore stays null.
        if (launchIntent == null) {
            launchValid = false;
            return;
        }
        startAppLaunch(launchIntent, userId);
    }

    private void startAppLaunch(final Intent launcher, final int userId) {
        launchStartTime = System.currentTimeMillis();
        // The open listener is added before the launch starts, so an open event raised during the
        // launch can still finish this screen.
        ClientComponentInstaller.getInstance().addAppOpenListener(launcher, appOpenListener);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                // launchApp runs on the io scheduler. Its int result is delivered to
                // handleLaunchResult on the main thread through observeOn.
                int pid = ActivityRecordManager.getInstance()
                    .launchApp(launcher, userId);
                e.onNext(pid);
                e.onComplete();
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Object o) {
                    // The observer is raw-typed, so the emitted value arrives as Object and is
                    // cast back to the Integer that subscribe emitted.
                    handleLaunchResult((Integer) o);
                }

                // Errors are ignored, so an exception from launchApp leaves the splash up until
                // the app-open listener fires or the user leaves.
                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }

                // Every result ends with finish. A negative result also marks the launch failed
                // and passes the code to the stored callback. For example, -2 gives
                // onLaunchFailed(-2) and a "failed" report, while 4321 gives "success" unless home
                // or recents was pressed first.
                public void handleLaunchResult(Integer o) {
                    int launchResult = o.intValue();
                    Logger.log(TAG, "launchApp result:", launchResult);
                    if (launchResult < 0) {
                        launchValid = false;
                        finish();
                        if (launchCallback != null) {
                            launchCallback.onLaunchFailed(launchResult);
                        }
                    }
                    finish();
                }
            });
        // The receiver is registered only here. Screens that return earlier in onCreate never
        // register one, hence the null check in onDestroy.
        closeDialogReceiver = new CloseDialogReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(closeDialogReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        VaultManager.getInstance().onActivityResume(this);
        loadingProgress.setVisibility(View.VISIBLE);
        ActivityTracker.getInstance(this).onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        ActivityTracker.getInstance(this).onActivityPaused(this);
    }

    long launchStartTime;
    long stopTime;
    private AppInfoImportedGuest guestInfo;

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
        stopTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // Back press is reported as "failed", not "canceled", because launchValid is checked first
        // in onDestroy.
        launchValid = false;
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        Logger.log(TAG, "finish");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // Priority order: launchValid false gives "failed", then home or recents gives "canceled",
        // otherwise "success". Only success increments the open counters, and the dual-app counter
        // only when the package is a dual app. For example, a launch that worked but was followed
        // by the home key reports "canceled" and counts nothing.
        String result = "canceled";
        if (!launchValid) {
            // launch failed or back key pressed
            result = "failed";
        } else if (homeKeyPressed || recentAppsPressed) {
            result = "canceled";
        } else {
            result = "success";
            AppSettings.incrementSuccessAppOpenCount();
            if (ClientComponentInstaller.getInstance()
                .isDualApp(packageName)) {
                AppSettings.incrementDualAppOpenCount(packageName);
            }
        }
        InstallTracker.getInstance().reportOpenResult(this, packageName, result);
        if (closeDialogReceiver != null) {
            // This unregisters the receiver registered in startAppLaunch.
            unregisterReceiver(closeDialogReceiver);
        }
    }

    /**
     * This inner class writes the outer activity's flags. It reads the "reason" extra of
     * ACTION_CLOSE_SYSTEM_DIALOGS, and only "homekey" and "recentapps" set a flag. A missing or
     * other reason is ignored.
     */
    class CloseDialogReceiver extends BroadcastReceiver {
        final String reasonExtra = "reason";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonExtra);
                if (reason != null) {
                    if (reason.equals(homeKeyReason)) {
                        homeKeyPressed = true;
                    } else if (reason.equals(recentAppsReason)) {
                        recentAppsPressed = true;
                    }
                }
            }
        }
    }
}
