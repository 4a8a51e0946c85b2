package com.seltatra.hider.vault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.hider.master.vault.dialer.R;
import com.gaia.ngallery.NGallery;
import com.seltatra.hide.ui.acitivity.GuideActivity;
import com.seltatra.hider.vault.commons.LockListener;
import com.seltatra.hider.vault.commons.VaultLock;
import com.seltatra.hider.vault.dialer.DialerVaultModule;

/**
 * The app's vault: the screens' calls on the dialer lock. The first call with a context starts
 * listening for home, recents and screen off (each drops the pass) and sets the recents entries.
 */
public class VaultManager implements NGallery.Vault {
    private static VaultManager instance;
    private final VaultLock lock = new DialerVaultModule();
    private boolean listening;

    public static synchronized VaultManager getInstance() {
        if (instance == null) {
            instance = new VaultManager();
        }
        return instance;
    }

    private void listen(Context context) {
        if (listening) {
            return;
        }
        listening = true;
        Context app = context.getApplicationContext();
        lock.listenForHomeKey(app, new LockListener() {
            @Override public void onLocked(Context context) {
            }

            @Override public void onClosed(Context context) {
            }

            @Override public void onCertified(Context context) {
            }
        });
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                lock.releaseIfScreenOff(context);
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        lock.setTaskDescription(app, R.string.app_name, R.mipmap.ic_launcher);
    }

    public boolean isProtected(Context context) {
        listen(context);
        return lock.isLockEnabled(context);
    }

    /**
     * First start (reset false) opens the PIN guide; a reset opens the PIN screen directly.
     */
    public void setupPin(Activity activity, boolean reset) {
        if (!reset) {
            activity.startActivity(new Intent(activity, GuideActivity.class));
            return;
        }
        startPinSetup(activity, true);
    }

    /**
     * Opens the PIN screen; reset marks it as replacing the current PIN.
     */
    public void startPinSetup(Activity activity, boolean reset) {
        listen(activity);
        lock.resetLock(activity, reset);
    }

    /**
     * True when the activity may show; otherwise the dialer disguise opens over it.
     */
    @Override
    public boolean tryPassSilently(Activity activity) {
        listen(activity);
        return lock.tryEnter(activity);
    }

    public void onActivityResume(Activity activity) {
        tryPassSilently(activity);
    }

    public void removeProtection(Activity activity) {
        listen(activity);
        lock.disableLock(activity);
    }
}
