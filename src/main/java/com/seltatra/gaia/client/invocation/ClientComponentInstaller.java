package com.seltatra.gaia.client.invocation;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.seltatra.commons.graphics.DrawableUtils;
import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.server.interfaces.IAppOpenObserver;

/**
 * The host's view of the engine's pieces: the helper package, guest app icons and launches.
 */
public class ClientComponentInstaller {
    private static final String HELPER_PROVIDER = LogTags.HELPER_PACKAGE + "._gaia_32bit_64bit_provider";
    private static final ClientComponentInstaller INSTANCE = new ClientComponentInstaller();

    /** Lets the host change the label and icon of a guest app's shortcut; null keeps the original. */
    public interface Customizer {
        String customizeLabel(String label);

        Bitmap customizeIcon(Bitmap icon, boolean drawNoBg);
    }

    public interface AppOpenListener {
        void onAppOpened(String packageName, int userId);
    }

    public static ClientComponentInstaller get() {
        return INSTANCE;
    }

    public static ClientComponentInstaller getInstance() {
        return INSTANCE;
    }

    /** True when the helper package's provider (and so its process) can be started from here. */
    public static boolean isHelperStartable() {
        ContentProviderClient client = ClientEnvironment.get().getContext().getContentResolver()
                .acquireUnstableContentProviderClient(HELPER_PROVIDER);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }

    public Context getContext() {
        return ClientEnvironment.get().getContext();
    }

    /** Ends this process; the engine starts afresh on its next use. */
    public void shutdown() {
        Process.killProcess(Process.myPid());
    }

    public boolean isPackageInstalled(String packageName) {
        return ClientEnvironment.get().isInstalledInSystem(packageName);
    }

    /** A clone whose app is also installed on the device runs as its second ("dual") copy. */
    public boolean isDualApp(String packageName) {
        return isPackageInstalled(packageName);
    }

    /** Opens the store page of the helper package. */
    public void install(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LogTags.HELPER_PACKAGE)));
    }

    /** The guest app's icon; with drawNoBg an adaptive icon's foreground only. */
    public Bitmap getIcon(String packageName, boolean drawNoBg) {
        ApplicationInfo info = ActivityResolver.get().getApplicationInfo(packageName, 0, 0);
        if (info == null) {
            return null;
        }
        Drawable icon = info.loadIcon(getContext().getPackageManager());
        if (drawNoBg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable) {
            icon = ((AdaptiveIconDrawable) icon).getForeground();
        }
        return DrawableUtils.toBitmap(icon);
    }

    /** The listener hears, on the main thread, once the launched intent's activity has been created. */
    public void addAppOpenListener(Intent launchIntent, final AppOpenListener listener) {
        ActivityRecordManager.get().addAppOpenListener(launchIntent, new IAppOpenObserver.Stub() {
            @Override
            public void onAppOpened(final String packageName, final int userId) {
                ClientEnvironment.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAppOpened(packageName, userId);
                    }
                });
            }
        });
    }
}
