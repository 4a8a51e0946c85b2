/*
 * Brings the supervisor up from its content providers under Robolectric and drives it through the
 * host-side facades. The tests cover installing and launching a guest app, the account, device and
 * bug-report services, and the daemon service's package receiver. The facades hold the binders
 * they fetch in ServiceFetcher fields, so forgetServices clears the shared fetcher and each
 * facade's cached service before and after every test. GuestStub is registered as the guest
 * process provider when a launch needs one.
 */
package com.seltatra.gaia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IActivityManager;
import android.accounts.Account;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.ipc.ActivityResolver;
import com.seltatra.gaia.client.ipc.ClientAccountManager;
import com.seltatra.gaia.client.ipc.DeviceIdentity;
import com.seltatra.gaia.client.ipc.ServiceFetcher;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.stub.HostSupervisorDaemonService;
import com.seltatra.gaia.helper.compat.ActivityCodes;
import com.seltatra.gaia.naked.entity.NakedMethod;
import com.seltatra.gaia.naked.victims.android.app.IActivityManagerN;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.server.am.BroadcastDispatcher;
import com.seltatra.gaia.server.device.GaiaDeviceService;
import com.seltatra.gaia.server.pm.AppInstallTest;
import com.seltatra.gaia.server.pm.PackageChangeReceiver;
import com.seltatra.gaia.shortcut.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/**
 * The supervisor comes up from its provider and the host reaches it through its facades.
 */
@RunWith(RobolectricTestRunner.class)
public class SupervisorTest {

    /**
     * Answers the supervisor's process start as a guest stub process does.
     */
    public static class GuestStub extends com.seltatra.gaia.shortcut.AppManagerTest.Supervisor {
        /**
         * The returned bundle holds only a fresh Binder under the guest-client key, which is all
         * this stub supplies when the supervisor starts a process.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putBinder("GaiaKey@_guest_client_", new Binder());
            return result;
        }
    }

    /**
     * The host's facades keep the binders they fetched; each test's supervisor is a new one.
     */
    @Before
    @After
    public void forgetServices() throws Exception {
        // Nulling the static fetcher, by reflection because it is not otherwise reachable, makes
        // the next lookup go back to whichever provider the current test has set up.
        Field fetcher = ServiceFetcher.class.getDeclaredField("fetcher");
        fetcher.setAccessible(true);
        fetcher.set(null, null);
        Field service = ServiceFetcher.class.getDeclaredField("service");
        service.setAccessible(true);
        // Each listed facade may hold its own ServiceFetcher; nulling its cached service makes it
        // fetch again instead of using a binder from an earlier test's supervisor.
        for (Object facade : new Object[]{AppManager.getInstance(), ActivityRecordManager.get(), ActivityResolver.get(),
                ClientAccountManager.getInstance(), DeviceIdentity.get(), ErrorReporter.get()}) {
            for (Field f : facade.getClass().getDeclaredFields()) {
                // The == check matches fields declared exactly as ServiceFetcher; fields of a
                // subtype are left alone.
                if (f.getType() == ServiceFetcher.class) {
                    f.setAccessible(true);
                    service.set(f.get(facade), null);
                }
            }
        }
    }

    @Test
    public void hostClonesListsAndLaunchesThroughTheSupervisor() throws Exception {
        // The 32/64-bit provider is set up first under the host package's authority, then the
        // service provider that publishes the named services.
        Robolectric.setupContentProvider(Gaia32bit64bitProvider.class, "com.app.hider.master.vault.dialer._gaia_32bit_64bit_provider");
        Robolectric.setupContentProvider(GServiceProvider.class, GServiceProvider.SERVICE_NAME);
        for (String name : new String[]{"account", "activity", "app", "bug_reporter", "content", "device", "guest_crash",
                "job", "virtual-loc", "notification", "package", "setting_mgr", "user"}) {
            IBinder service = GServiceProvider.getService(name);
            assertNotNull(name, service);
        }

        AppProceedInfo result = AppManager.getInstance().installPackage(AppInstallTest.guestApk().getPath(), 68);
        assertTrue(result.msg, result.isSuccess());
        assertEquals(1, AppManager.getInstance().getInstalledCount());
        assertTrue(AppManager.getInstance().isInstalled("com.example.guest"));

        Intent other = new Intent(Intent.ACTION_MAIN).setClassName("com.example.other", "com.example.other.Main");
        // A package that was never installed resolves to nothing, both through launchApp and
        // through the dispatcher's starter.
        assertEquals(ActivityCodes.NOT_RESOLVED, ActivityRecordManager.get().launchApp(other, 0));
        // starter and forwardStartActivity are reached by reflection; the call passes user 0, the
        // intent and nulls for the two binders and the options bundle.
        Object starter = ReflectionHelpers.getField(BroadcastDispatcher.get(), "starter");
        assertEquals(ActivityCodes.NOT_RESOLVED, (int) ReflectionHelpers.callInstanceMethod(starter, "forwardStartActivity",
                ClassParameter.from(int.class, 0), ClassParameter.from(Intent.class, other), ClassParameter.from(IBinder.class, null),
                ClassParameter.from(IBinder.class, null), ClassParameter.from(Bundle.class, null)));
        Intent launch = AppManager.getInstance().getLaunchIntent("com.example.guest", 0);
        assertEquals("com.example.guest.MainActivity", launch.getComponent().getClassName());
        // GuestStub is registered under the guest.p0 authority, so the launch below can start its
        // guest process without a real one.
        Robolectric.setupContentProvider(GuestStub.class, "com.app.hider.master.vault.dialer.guest.p0");
        final List<Intent> started = new ArrayList<>();
        // The real startActivity mirror is saved and replaced by one that records every Intent
        // argument and returns 0 without calling the system; it is put back right after the launch
        // so later code sees the real mirror.
        NakedMethod<Integer> real = IActivityManagerN.G.startActivity;
        // The fake is built on IActivityManager.startActivity with the real mirror's parameter
        // list, so its signature matches the one it replaces.
        IActivityManagerN.G.startActivity = new NakedMethod<Integer>(IActivityManager.class.getMethod("startActivity", real.paramList())) {
            @Override
            public Integer call(Object receiver, Object... args) {
                for (Object arg : args) {
                    if (arg instanceof Intent) {
                        started.add((Intent) arg);
                    }
                }
                return 0;
            }
        };
        // Hiding from recents is switched on before the launch; the exclude-from-recents flag on
        // the captured stub intent shows that the setting was applied.
        SettingManagerService.getInstance().setHideFromRecents(1);
        int code = ActivityRecordManager.get().launchApp(launch, 0);
        IActivityManagerN.G.startActivity = real;
        assertEquals(0, code);
        // The first captured intent is the stub intent handed to the system: its class is the
        // activity stub for slot 0, and RemoteIntent reads the guest's launch component back out
        // of it.
        Intent stub = started.get(0);
        assertTrue((stub.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        assertEquals(LogTags.activityStubName(0), stub.getComponent().getClassName());
        RemoteIntent remote = new RemoteIntent(stub);
        assertEquals(launch.getComponent(), remote.component);
        assertEquals(launch.getComponent(), remote.targetIntent.getComponent());
    }

    @Test
    public void servicesAnswerTheGuestFacades() {
        // Only the service provider is set up here; the account, device and bug-report facades
        // fetch their binders from it.
        Robolectric.setupContentProvider(GServiceProvider.class, GServiceProvider.SERVICE_NAME);
        Account account = new Account("me@example.com", "com.example");
        assertTrue(ClientAccountManager.getInstance().addAccountExplicitly(account, "pw", null));
        assertEquals(account, ClientAccountManager.getInstance().getAccounts("com.example")[0]);
        assertEquals("pw", ClientAccountManager.getInstance().getPassword(account));

        DeviceIdentity.get().init();
        // After init, the facade's serial must equal the serial the device service holds for user
        // 0.
        assertEquals(DeviceIdentity.get().getSerial(), GaiaDeviceService.getInstance().getSerial(0));

        ErrorReporter.get().reportBug(new RuntimeException("boom"), "SOME_KEY", null);
        List<String> reports = BugReporterService.getInstance().getReports();
        // Only the last report is checked, because reports from earlier calls may already be in
        // the list; it must begin with the key passed to reportBug.
        assertTrue(reports.get(reports.size() - 1).startsWith("SOME_KEY"));
    }

    @Test
    public void theDaemonKeepsOnePackageReceiverTillItIsDestroyed() {
        // Two startCommand calls, with start ids 1 and 2, must leave one receiver registered, and
        // destroy must unregister it.
        ServiceController<HostSupervisorDaemonService> daemon = Robolectric
                .buildService(HostSupervisorDaemonService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, packageReceivers());
        daemon.destroy();
        assertEquals(0, packageReceivers());
    }

    /**
     * Counts the receivers registered on the Robolectric application whose broadcastReceiver is a
     * PackageChangeReceiver.
     */
    private static long packageReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof PackageChangeReceiver).count();
    }
}
