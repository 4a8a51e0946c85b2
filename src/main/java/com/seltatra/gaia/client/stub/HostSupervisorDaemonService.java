/*
 * Keeps the host in a foreground service and listens for package changes while it runs.
 * startDaemon starts it through ActivityRecordManager; onCreate promotes it to the foreground
 * under the fixed id 1001, the first onStartCommand registers a PackageChangeReceiver, and
 * onDestroy leaves the foreground and unregisters that receiver. From JELLY_BEAN_MR2 on it also
 * starts InnerService, which posts createNotification under the same id and then stops itself.
 * createNotification builds the notification from the legacy public fields, using a host layout as
 * its content view.
 */
package com.seltatra.gaia.client.stub;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.helper.compat.SdkCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.res.GaiaDrawables;
import com.seltatra.gaia.res.GaiaLayouts;
import com.seltatra.gaia.server.pm.PackageChangeReceiver;

/**
 * Foreground daemon service of the host.
 */
public class HostSupervisorDaemonService extends Service {
    private static final String TAG = LogTags.tagFor(HostSupervisorDaemonService.class);

    /**
     * Shared by both services and returned by getNotificationId, so every foreground call here
     * uses this one id.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Null until the first onStartCommand; the null check there makes registration happen once per
     * service instance.
     */
    private PackageChangeReceiver pkgChangeReceiver;

    public static void startDaemon(Context context) {
        Intent intent = new Intent(context, HostSupervisorDaemonService.class);
        ActivityRecordManager.getInstance().startService(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate() in thread(%d)", android.os.Process.myTid());

        startDaemonForeground(this);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy() in thread(%d)", android.os.Process.myTid());
        // stopForeground(true) also removes the notification posted under NOTIFICATION_ID.
        stopDaemonForeground(this);
        if (pkgChangeReceiver != null) {
            // Skipped when onStartCommand never ran, since unregistering a receiver that was not
            // registered throws.
            unregisterReceiver(pkgChangeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand() with startId(%d) in thread(%d)", startId, android.os.Process.myTid());

        // The "package" data scheme is required, because these broadcasts carry a package: URI and
        // a filter without a scheme would not match them. The receiver is registered on the first
        // start command only, and unregistered in onDestroy.
        if (pkgChangeReceiver != null) {
            // START_STICKY asks the system to recreate the service after it is killed, which runs
            // onCreate again and so restores the foreground state.
            return START_STICKY;
        }
        pkgChangeReceiver = new PackageChangeReceiver();
        IntentFilter pkgChangeFilter = new IntentFilter();
        pkgChangeFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgChangeFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgChangeFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkgChangeFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgChangeFilter.addDataScheme("package");
        registerReceiver(pkgChangeReceiver, pkgChangeFilter);
        return START_STICKY;
    }

    /**
     * to start the daemon foreground
     */
    public static void startDaemonForeground(Service service) {
        // Below JELLY_BEAN_MR2 an empty Notification is used and InnerService is not started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            service.startForeground(NOTIFICATION_ID, new Notification());
        } else {
            service.startForeground(NOTIFICATION_ID, createNotification());

            // InnerService calls startForeground with the same NOTIFICATION_ID and then stops,
            // calling stopForeground(true) on the way out.
            ActivityRecordManager.getInstance().startService(service, new Intent(service, InnerService.class));
        }
    }

    public static void stopDaemonForeground(Service service) {
        service.stopForeground(true);
    }

    public static Notification createNotification() {
        // Fields are set directly on a Notification rather than through a builder; the icon and
        // layout ids come from the host's resource classes.
        Notification notification = new Notification();
        notification.icon = GaiaDrawables.ic_gaia_icon_background;
        // Build our own simple view to use as the notification content.
        notification.contentView = new RemoteViews("com.app.hider.master.vault.dialer", GaiaLayouts.daemon_notification);
        // PRIORITY_MIN is applied only when SdkCompat says so; otherwise the default priority
        // stays.
        if (SdkCompat.shouldLowerPriority()) {
            notification.priority = Notification.PRIORITY_MIN;
        }
        return notification;
    }

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    /**
     * Briefly runs in the foreground with the same notification id, then stops itself.
     */
    public static final class InnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Runs entirely inside onCreate: it enters the foreground and at once asks to stop, so
            // its onDestroy follows soon after.
            startForeground(NOTIFICATION_ID, createNotification());
            stopSelf();
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }
}
