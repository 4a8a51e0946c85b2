/*
 * Tests the two proxies that receive pending intents in the form the system delivers them, with
 * the guest's intent carried under PendingIntentData.KEY_TARGET_INTENT. The receiver proxy is
 * expected to rebroadcast the inner intent to a receiver registered at run time and to copy the
 * alarm count onto it. The service proxy is expected to start the inner intent only when the
 * package manager resolves it to a service flagged FLAG_SYSTEM.
 */
package com.seltatra.gaia.client.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.seltatra.gaia.remote.PendingIntentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The system delivers a rewritten PendingIntent to the proxies; the guest's intent goes on. */
@RunWith(RobolectricTestRunner.class)
public class PendingIntentRelayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the intent as a proxy gets it from the system: an empty outer intent whose only extra
     * is the guest's intent under the target key.
     */
    private static Intent wrap(Intent target) {
        return new Intent().putExtra(PendingIntentData.KEY_TARGET_INTENT, target);
    }

    @Test
    public void broadcastReachesTheReceiverWithTheAlarmCount() {
        final List<Intent> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.example.guest.ALARM"));

        // EXTRA_ALARM_COUNT goes on the outer intent, where the alarm service puts it. The later
        // check for 2 on the received intent shows the proxy carries the count onto the inner
        // broadcast.
        Intent delivered = wrap(new Intent("com.example.guest.ALARM")).putExtra(Intent.EXTRA_ALARM_COUNT, 2);
        new GuestPendingReceiverProxy().onReceive(app, delivered);
        // Robolectric dispatches broadcasts on the main looper, so the received list stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(2, received.get(0).getIntExtra(Intent.EXTRA_ALARM_COUNT, 0));
    }

    @Test
    public void serviceStartsOnlyWhereItResolves() {
        Intent sync = new Intent("com.example.SYNC");
        // A resolve entry registered for exactly this intent, whose application carries
        // FLAG_SYSTEM. The started component checked below is this entry's package and class, not
        // the bare action.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.providers.sync";
        info.serviceInfo.name = "com.android.providers.sync.SyncService";
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(sync, info);

        // startCommand(0, 1) passes flags 0 and start id 1. The proxy finds the guest's intent in
        // the intent the service was built with.
        Robolectric.buildService(GuestPendingServiceProxy.class, wrap(sync)).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.android.providers.sync", "com.android.providers.sync.SyncService"),
                started.getComponent());

        // Neither a guest's nor a system app's: nothing starts.
        Robolectric.buildService(GuestPendingServiceProxy.class, wrap(new Intent("com.example.NONE")))
                .create().startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
