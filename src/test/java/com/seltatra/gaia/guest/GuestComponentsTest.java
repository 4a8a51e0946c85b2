/*
 * Follows a clone's calls through the engine and back into the clone: service start and bind, a
 * broadcast to a manifest receiver, alarms through GuestPendingReceiverProxy, jobs through
 * GuestJobServiceProxy, and a permission request answered by PermissionActivity. The three shadows
 * call the framework's own ContextImpl service and broadcast methods, PendingIntent.getBroadcast,
 * and Activity.requestPermissions through reflector interfaces marked Direct. The calls therefore
 * reach the hooked activity manager instead of Robolectric's shortcuts. host, systemIntents, idle
 * and the process helpers come from GuestHarness.
 */
package com.seltatra.gaia.guest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.IJobCallback;
import android.app.job.IJobScheduler;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;

import com.example.guest.CameraActivity;
import com.example.guest.EchoService;
import com.example.guest.ManifestReceiver;
import com.example.guest.SyncJobService;
import com.seltatra.gaia.client.invocation.ClientEnvironment;
import com.seltatra.gaia.client.ipc.ActivityRecordManager;
import com.seltatra.gaia.client.stub.GuestJobServiceProxy;
import com.seltatra.gaia.client.stub.GuestPendingReceiverProxy;
import com.seltatra.gaia.client.stub.PermissionActivity;
import com.seltatra.gaia.server.GServiceProvider;
import com.seltatra.gaia.server.SupervisorTest;
import com.seltatra.gaia.server.am.BroadcastDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A clone's services, broadcasts, pending intents, jobs and permission requests go through the
 * engine, from the clone's own call to its result in the clone. The clone's calls go on from its
 * context, pending intent and activity to the activity manager, as on a device.
 */
@Config(shadows = {GuestComponentsTest.DeviceContextImpl.class, GuestComponentsTest.DevicePendingIntent.class,
        GuestComponentsTest.DeviceActivity.class})
public class GuestComponentsTest extends GuestHarness {

    @Before
    public void openClone() throws Exception {
        // These static lists on the guest's classes outlive a test in the JVM, so each is emptied
        // before the clone runs.
        EchoService.EVENTS.clear();
        ManifestReceiver.RECEIVED.clear();
        SyncJobService.RAN.clear();
        install(GUEST, "guest");
        // Setup fails at once if launch returns anything but 0.
        assertEquals(0, launch(GUEST));
    }

    @Test
    public void cloneStartsAndBindsItsServiceAndGetsItsAnswer() {
        Context clone = guestApplication();
        clone.startService(new Intent(clone, EchoService.class).putExtra("text", "hi"));
        final List<EchoService.EchoBinder> bound = new ArrayList<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.add((EchoService.EchoBinder) service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The start with text hi and the bind are both queued, so the connection only gets the
        // service's own EchoBinder after idle, and echo then answers inside the process.
        assertTrue(clone.bindService(new Intent(clone, EchoService.class), connection, Context.BIND_AUTO_CREATE));
        idle();
        assertEquals("echo:ping", bound.get(0).echo("ping"));

        // The service is unbound first and then stopped, so it has neither a binding nor a start
        // left. The expected events show one create shared by the start and the bind, and a single
        // destroy after both.
        clone.unbindService(connection);
        assertTrue(clone.stopService(new Intent(clone, EchoService.class)));
        idle();
        assertEquals(List.of("create", "start:hi", "bind", "destroy"), EchoService.EVENTS);
    }

    @Test
    public void cloneReceivesItsOwnBroadcastInItsManifestReceiver() {
        // HELLO is sent with no component or package. The engine is expected to deliver it to the
        // manifest-declared ManifestReceiver, which records the intent with n equal to 1.
        guestApplication().sendBroadcast(new Intent("com.example.guest.HELLO").putExtra("n", 1));
        idle();
        assertEquals(1, ManifestReceiver.RECEIVED.get(0).getIntExtra("n", 0));
    }

    @Test
    public void cloneReceivesItsAlarmThroughThePendingIntentProxy() {
        Context clone = guestApplication();
        // systemIntents records the intents handed to the system. Its size before the call marks
        // where this call's entry will land.
        int before = systemIntents.size();
        PendingIntent.getBroadcast(clone, 0, new Intent(clone, ManifestReceiver.class).setAction("ALARM"),
                PendingIntent.FLAG_IMMUTABLE);
        // The pending intent the system holds targets GuestPendingReceiverProxy, not the guest's
        // receiver.
        Intent handed = systemIntents.get(before);
        assertEquals(GuestPendingReceiverProxy.class.getName(), handed.getComponent().getClassName());

        // The alarm goes off: the system delivers the intent it was handed to the host's proxy.
        new GuestPendingReceiverProxy().onReceive(host, handed.putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        // After idle, ManifestReceiver has the original action ALARM and the count of 1 that was
        // put on the outer intent.
        idle();
        Intent received = ManifestReceiver.RECEIVED.get(0);
        assertEquals("ALARM", received.getAction());
        assertEquals(1, received.getIntExtra(Intent.EXTRA_ALARM_COUNT, 0));
    }

    @Test
    public void aBroadcastForOnePackageReachesThatPackageOnly() throws Exception {
        // A second package, GUEST + "2", is installed under the name guest2. setPackage limits
        // HELLO to that package, so only one receipt is expected, and guestApplication then
        // belongs to GUEST + "2" rather than to the GUEST opened in openClone.
        install(GUEST + "2", "guest2");
        guestApplication().sendBroadcast(new Intent("com.example.guest.HELLO").setPackage(GUEST + "2"));
        idle();
        assertEquals(1, ManifestReceiver.RECEIVED.size());
        assertEquals(GUEST + "2", guestApplication().getPackageName());
    }

    @Test
    public void anAlarmForACloneNotRunningStartsItsProcessAndReachesItsReceiver() {
        Context clone = guestApplication();
        int before = systemIntents.size();
        PendingIntent.getBroadcast(clone, 0, new Intent(clone, ManifestReceiver.class).setAction("ALARM"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent handed = systemIntents.get(before);
        // The clone's process stops; the alarm goes off while another runs.
        BroadcastDispatcher.get().killApp(GUEST, -1);
        // killApp with -1 ends GUEST's process, and newProcess(1) moves this JVM to another stub.
        // The relay must then start GUEST again before its receiver can run.
        newProcess(1);
        new GuestPendingReceiverProxy().onReceive(host, handed);
        idle();
        assertEquals("ALARM", ManifestReceiver.RECEIVED.get(0).getAction());
        assertEquals(0, ClientEnvironment.get().getVpidSource()); // its process is started anew
        assertEquals(GUEST, ClientEnvironment.get().getProcessName());
    }

    /** The clone's JobScheduler hands its job 3 to the "jobscheduler" binder (the engine's hook); the host job's id. */
    private int cloneSchedulesItsJob() throws Exception {
        // The binder fetched by name is the one the engine's hook put under "jobscheduler".
        // Scheduling guest job 3 for SyncJobService leaves a host job, and the first pending host
        // job's id is returned.
        IJobScheduler jobs = IJobScheduler.Stub.asInterface(ServiceManager.getService(Context.JOB_SCHEDULER_SERVICE));
        jobs.schedule(null, new JobInfo.Builder(3, new ComponentName(GUEST, SyncJobService.class.getName())).build());
        return host.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId();
    }

    /** The system runs the host job on the engine's job service. */
    private void systemRuns(int hostJob) throws Exception {
        // The callback binder's local IJobCallback returns null for every call, so the job
        // service's replies go nowhere.
        Binder callback = new Binder();
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (p, method, args) -> null), IJobCallback.class.getName());
        IJobService proxy = IJobService.Stub.asInterface(
                Robolectric.buildService(GuestJobServiceProxy.class).create().get().onBind(null));
        // Only the host job id goes in. SyncJobService recording 3 shows that the proxy turns it
        // back into the guest's job id.
        proxy.startJob(new JobParameters(callback, null, hostJob, null, null, null, 0, false, false, false, null,
                null, null));
        idle();
    }

    @Test
    public void cloneScheduledJobRunsInTheClone() throws Exception {
        systemRuns(cloneSchedulesItsJob());
        assertEquals(List.of(3), SyncJobService.RAN);
    }

    @Test
    public void cloneJobScheduledBeforeASupervisorRestartRunsAfterIt() throws Exception {
        int hostJob = cloneSchedulesItsJob();
        // The supervisor restarts: its services come up again; the system still holds the host job.
        new SupervisorTest().forgetServices();
        // forgetServices drops the supervisor's services, and setting up GServiceProvider brings
        // them back. The host job must still lead to guest job 3 afterwards.
        Robolectric.setupContentProvider(GServiceProvider.class, GServiceProvider.SERVICE_NAME);
        systemRuns(hostJob);
        assertEquals(List.of(3), SyncJobService.RAN);
    }

    @Test
    public void clonePermissionRequestIsAnsweredThroughPermissionActivity() {
        int before = systemIntents.size();
        // Opens CameraActivity in the clone. startStubs then starts the stub activities for the
        // intents handed to the system since before, which makes the camera the current activity.
        ActivityRecordManager.get().launchApp(new Intent().setClassName(GUEST, CameraActivity.class.getName()), 0);
        idle();
        startStubs(before);
        CameraActivity camera = (CameraActivity) currentActivity();
        // askForCamera goes through DeviceActivity to the framework's requestPermissions, which is
        // expected to start PermissionActivity for a result.
        camera.askForCamera();
        Intent asked = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());

        // The host holds the permission: the permission screen answers at once.
        shadowOf(host).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA already granted, the screen built from the asked intent sets its result
        // during setup.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        // The screen's result code and intent are delivered to the camera as the result for the
        // asked intent. The camera turns them into the permission answer it records.
        shadowOf(camera).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.answeredPermissions);
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, camera.answeredResults);
    }

    /** A context's service calls and broadcasts reach the activity manager. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class DeviceContextImpl extends ShadowContextImpl {
        /**
         * The ContextImpl this shadow belongs to, whose real methods the overrides call.
         */
        @RealObject
        private Context real;

        @Implementation
        protected ComponentName startService(Intent service) {
            // Calls the framework's startService instead of ShadowContextImpl's, so the intent
            // reaches the activity manager and its hooks. The other overrides do the same for
            // their own calls.
            return reflector(ContextDirect.class, real).startService(service);
        }

        @Implementation
        protected boolean stopService(Intent service) {
            return reflector(ContextDirect.class, real).stopService(service);
        }

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
            return reflector(ContextDirect.class, real).bindService(service, conn, flags);
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
            reflector(ContextDirect.class, real).unbindService(conn);
        }

        @Implementation
        protected void sendBroadcast(Intent intent) {
            reflector(ContextDirect.class, real).sendBroadcast(intent);
        }
    }

    // Each Direct method runs ContextImpl's real code and skips the shadow. Without this, the
    // shadow's overrides would call themselves.
    @ForType(className = "android.app.ContextImpl")
    interface ContextDirect {
        @Direct
        ComponentName startService(Intent service);

        @Direct
        boolean stopService(Intent service);

        @Direct
        boolean bindService(Intent service, ServiceConnection conn, int flags);

        @Direct
        void unbindService(ServiceConnection conn);

        @Direct
        void sendBroadcast(Intent intent);
    }

    /** A broadcast pending intent is asked of the activity manager. */
    @Implements(PendingIntent.class)
    public static class DevicePendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // The Static Direct call runs the framework's getBroadcast, which asks the activity
            // manager for the pending intent, so the engine's hooks see the request.
            return reflector(PendingIntentDirect.class).getBroadcast(context, requestCode, intent, flags);
        }
    }

    @ForType(PendingIntent.class)
    interface PendingIntentDirect {
        /**
         * Static marks getBroadcast as a static method of PendingIntent, so the reflector is made
         * without an instance.
         */
        @Static
        @Direct
        PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags);
    }

    /** An activity's permission request is started as an activity for its result. */
    @Implements(Activity.class)
    public static class DeviceActivity extends ShadowActivity {
        @RealObject
        private Activity real;

        /**
         * Both overloads, with and without a device id, run the framework's code, which starts the
         * request as an activity for result that a test can read from the shadow.
         */
        @Implementation
        protected void requestPermissions(String[] permissions, int requestCode) {
            reflector(ActivityDirect.class, real).requestPermissions(permissions, requestCode);
        }

        @Implementation
        protected void requestPermissions(String[] permissions, int requestCode, int deviceId) {
            reflector(ActivityDirect.class, real).requestPermissions(permissions, requestCode, deviceId);
        }
    }

    // Direct versions of both requestPermissions overloads, so the DeviceActivity overrides reach
    // the framework's code instead of calling back into the shadow.
    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        void requestPermissions(String[] permissions, int requestCode);

        @Direct
        void requestPermissions(String[] permissions, int requestCode, int deviceId);
    }
}
