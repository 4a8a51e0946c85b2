/*
 * Runs the launch gate: three conditions must all hold before the main screen opens, namely remote
 * config finished (success or failure), purchase state loaded (either ActivityGate branch), and
 * the vault passed silently in onResume. Each condition's callback calls tryProceed, so whichever
 * arrives last schedules a delayed finishSplash. A background thread also moves the progress bar
 * and status text and calls finishSplash itself at 100%, and mainStarted keeps MainActivity from
 * being started twice. skipLaunch is shared between the UI thread and that worker and stops both
 * once the activity is destroyed.
 */
package com.seltatra.hide.ui.acitivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.hide.ads.AdConfig;
import com.seltatra.hide.ads.SplashAdManager;
import com.seltatra.hide.util.Prefs;
import com.seltatra.hider.tools.ActivityGate;
import com.seltatra.hider.vault.VaultManager;
import com.seltatra.remoteconfig.RemoteConfig;
import com.seltatra.tracker.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    public static final String ORIGIN_INTENT_KEY = "key_origin_intent";
    /**
     * A caller passing true here makes the splash only close itself, without opening MainActivity.
     */
    public static final String EXTRA_DONOT_START_MAIN = "KEY_DONOT_START_MAIN_ACTIVITY";
    private static final String SPLASH_TIME_OUT_KEY = "KEY_SPLASH_TIME_OUT";

    private static final String TAG = com.seltatra.hide.util.Logger.buildTagForClass(SplashActivity.class);
    boolean passVaultSilently = false;
    /**
     * Volatile because the progress thread polls it while the UI thread sets it.
     */
    private volatile boolean skipLaunch = false;
    private boolean startMainAfterAd = true;
    private boolean mainStarted = false;
    private boolean remoteConfigDone = false;
    private boolean purchaseLoaded = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_splash_with_progress);
        // startMainAfterAd is set once, from the starting intent, before any launch can run.
        if (getIntent().getBooleanExtra(EXTRA_DONOT_START_MAIN, false)) {
            startMainAfterAd = false;
        }
        initSdks();
        SplashAdManager.getInstance().init(SplashActivity.this);
        Logger.log(TAG, "ENTER onCreate -----------------------------");
    }

    @Override protected void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();
        Logger.log(TAG, "ENTER onResume -----------------------------");
        // Reset on each resume so a pass from an earlier resume does not count toward the launch
        // gate.
        passVaultSilently = false;
        // Without a PIN the first-run setup starts and passVaultSilently stays false, so this
        // resume starts neither progress nor launch.
        if (!VaultManager.getInstance().isProtected(SplashActivity.this)) {
            VaultManager.getInstance().setupPin(this, false);
        } else {
            passVaultSilently = VaultManager.getInstance().tryPassSilently(this);
        }

        Log.d(TAG, "onResume passVaultSilently:" + passVaultSilently);
        if (passVaultSilently) {
            if (!skipLaunch) {
                startProgressAnimation();
            }
            tryProceed();
        }
        Logger.d(TAG, "left onResume");
        ActivityTracker.get(this).onActivityResumed(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Ends the progress thread, and a delayed launch that fires after the user left opens
        // nothing.
        skipLaunch = true;
    }

    public void initSdks() {
        remoteConfigDone = false;
        purchaseLoaded = false;
        // Both outcomes set remoteConfigDone, so a remote-config failure delays the launch but
        // never blocks it.
        RemoteConfig.getInstance().init(this, new RemoteConfig.InitCallback() {
            @Override public void onSuccess() {
                remoteConfigDone = true;
                tryProceed();
                // The timeout is saved for the progress animation on later starts; the current
                // animation may already be running with the previous value.
                Prefs.putInt(SPLASH_TIME_OUT_KEY, AdConfig.getInstance().getSplashAdTimeout(24));
                Logger.d(TAG, "remote config init succ.");

            }

            @Override public void onFailure(String msg) {
                remoteConfigDone = true;
                tryProceed();
                Logger.d(TAG, "remote config init failed." + msg);
            }
        });

        // Either branch marks the purchase state as loaded, so the gate only waits for an answer
        // and not for a success.
        ActivityGate.runOrFallback(this, new Runnable() {
            @Override public void run() {
                Logger.d(TAG, "load purchase succ");
                purchaseLoaded = true;
                tryProceed();
            }
        }, new Runnable() {
            @Override public void run() {
                Logger.d(TAG, "load purchase fail");
                purchaseLoaded = true;
                tryProceed();
            }
        });
    }

    /**
     * Reached from three callbacks in any order; only the call that finds all three flags true
     * schedules the launch. If skipLaunch is already set, the flag is cleared instead and nothing
     * is scheduled.
     */
    private void tryProceed() {
        if (purchaseLoaded && remoteConfigDone && passVaultSilently) {
            if (!skipLaunch) {
                scheduleLaunch();
            } else {
                skipLaunch = false;
            }
        }
    }

    private void scheduleLaunch() {
        skipLaunch = false;
        mainStarted = false;
        // After 1.5 s the splash closes and MainActivity opens, even if the progress bar has not
        // reached 100%.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                finishSplash();
            }
        }, 1500);
    }

    @Override protected void onPause() {
        super.onPause();
        ActivityTracker.get(this).onActivityPaused(this);
    }


    private void launchMainAfterAd() {
        Log.d(TAG, "afterAd: startMainActivityAfterAd:" + startMainAfterAd + " this:" + this);
        // Guarded by three flags: the caller did not opt out, a start has not already happened
        // through the timer or the progress thread, and the activity was not destroyed.
        if (startMainAfterAd && !mainStarted && !skipLaunch) {
            Intent intent = new Intent(this, MainActivity.class);
            Logger.d(TAG, "afterAd intent:" + intent);
            startActivity(intent);
            mainStarted = true;
        }
    }

    private void finishSplash() {
        // finish() runs first; startActivity is still valid on a finishing activity, and the
        // splash never stays behind MainActivity.
        finish();
        launchMainAfterAd();
    }

    private void launchMainWithAd(boolean showAds) {
        Intent intent = new Intent(this, MainActivity.class);
        Logger.d(TAG, "adLaunch intent:" + intent);
        intent.putExtra("FLAG_SHOW_ADS", showAds);
        startActivity(intent);
        finish();
    }

    private void startProgressAnimation() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.splash_progress);
        final TextView percentView = (TextView) findViewById(R.id.splash_progress_percent);
        final TextView statusView = (TextView) findViewById(R.id.splash_progress_status);
        final List<String> statusTexts = new ArrayList<>();
        {
            statusTexts.add(getString(R.string.splash_progress_text_1));

            statusTexts.add(getString(R.string.splash_progress_text_2));
            statusTexts.add(getString(R.string.splash_progress_text_3));
            statusTexts.add(getString(R.string.splash_progress_text_4));
            statusTexts.add(getString(R.string.splash_progress_text_5));
            statusTexts.add(getString(R.string.splash_progress_text_6));
            statusTexts.add(getString(R.string.splash_progress_text_7));
        }
        // With seven texts each status covers 100/7, about 14.29 points. At 50% the index is 50 /
        // 14.29 = 3.5, which becomes 3, the fourth text.
        final float step = 100.0F / statusTexts.size();
        // The default is 24 seconds. Spread over 100 one-point steps, each sleep is 24 * 1000 /
        // 100 = 240 ms, so the full bar takes about 24 s.
        final int preLoadingTime = Prefs.getInt(SPLASH_TIME_OUT_KEY, 24);
        final int sleepTime = preLoadingTime * 1000 / 100;

        final float increment = (float) 100 / 100;
        progressBar.setProgress(0);
        new Thread() {
            @Override public void run() {
                // The loop stops when skipLaunch is set, so a destroyed splash no longer posts
                // updates.
                while (!skipLaunch) {
                    int progress = progressBar.getProgress();
                    Logger.log(TAG, "startUpdateSplashProgress process:", progress);
                    if (progress < 100) {
                        final float progressValue = progress + increment;
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                progressBar.setProgress((int) progressValue);
                                percentView.setText(((int) progressValue) + "%");
                                float floatIndex = progressValue / step;
                                int currentStatusIndex = (int) floatIndex;
                                Logger.log(TAG, "startUpdateSplashProgress percent:", progressValue, " floatIndex:", floatIndex, " currentStatusIndex\uff1a", currentStatusIndex);
                                // At exactly 100% the index would be 7, past the last text, so it
                                // is clamped to 6.
                                if (currentStatusIndex >= statusTexts.size()) {
                                    currentStatusIndex = statusTexts.size() - 1;
                                }
                                String statusText = statusTexts.get(currentStatusIndex);
                                statusView.setText(statusText);
                            }
                        });

                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Reaching 100% closes the splash through the same path as the timer;
                        // mainStarted stops a second MainActivity start.
                        runOnUiThread(SplashActivity.this::finishSplash);
                        break;
                    }

                }
            }
        }.start();
    }
}
